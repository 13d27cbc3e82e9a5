package telretra.content.world;

import java.util.List;
import java.util.Map;

/**
 * A still picture of part of the world at a tick. Air is left out of {@code blocks}; entity
 * inventories are keyed by entity id, container inventories by position.
 */
public record WorldSnapshot(
        long tick,
        Region bounds,
        Map<BlockPos, BlockState> blocks,
        List<EntityState> entities,
        Map<Long, Inventory> inventories,
        Map<BlockPos, Inventory> containers) {

    public WorldSnapshot {
        // The copies are unmodifiable, so later changes to the passed maps or list do not reach
        // the snapshot. They also reject null keys, values and elements.
        blocks = Map.copyOf(blocks);
        entities = List.copyOf(entities);
        inventories = Map.copyOf(inventories);
        containers = Map.copyOf(containers);
    }

    /** The block at {@code pos}; air where the snapshot holds none. */
    public BlockState blockAt(BlockPos pos) {
        // Air is the default because air is left out of blocks.
        return blocks.getOrDefault(pos, BlockState.AIR);
    }
}
