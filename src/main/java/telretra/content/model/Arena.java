package telretra.content.model;

import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.world.BlockPattern;
import telretra.content.world.BlockPos;
import telretra.content.world.Direction;
import telretra.content.world.Region;

/**
 * A play area of missions, quests and the workshop, in its own local coordinates.
 *
 * @param template the structure template that builds it in a level
 * @param layout   its blocks, addressed like {@code bounds}; null when it has none
 */
public record Arena(
        ContentId id,
        Region bounds,
        ContentId template,
        Map<String, SpawnPoint> spawns,
        Map<String, Region> regions,
        @Nullable Layout layout) {

    /** Where a bot or the terminal's line of sight starts, and which way it faces. */
    public record SpawnPoint(BlockPos position, Direction facing) {}

    /** The arena's blocks, a pattern placed at the local origin. */
    public record Layout(BlockPattern pattern) {}

    public Arena {
        // Copied so the arena never changes. Map.copyOf rejects null keys and values.
        spawns = Map.copyOf(spawns);
        regions = Map.copyOf(regions);
    }

    public Optional<SpawnPoint> spawn(String name) {
        // An unknown spawn name gives empty rather than null.
        return Optional.ofNullable(spawns.get(name));
    }

    public Optional<Region> region(String name) {
        // An unknown region name gives empty rather than null.
        return Optional.ofNullable(regions.get(name));
    }

    public Optional<Layout> embeddedLayout() {
        return Optional.ofNullable(layout);
    }

    /** The extents of {@link #bounds()} along x, y and z. */
    public BlockPos size() {
        // Three extents in one BlockPos, used as a size rather than as a place.
        return new BlockPos(bounds.sizeX(), bounds.sizeY(), bounds.sizeZ());
    }
}
