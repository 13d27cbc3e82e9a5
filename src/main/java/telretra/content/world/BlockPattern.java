package telretra.content.world;

import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * A rectangular block layout anchored at its own (0,0,0): {@code size} cells along each axis,
 * and the blocks at local positions. Cells left out (and air) are air.
 */
public record BlockPattern(BlockPos size, Map<BlockPos, BlockState> blocks) {

    public BlockPattern {
        // Air entries are dropped and keys sorted bottom-up by BlockPos order; missing() then
        // lists cells in that order.
        NavigableMap<BlockPos, BlockState> solid = new TreeMap<>();
        blocks.forEach((pos, state) -> {
            if (!state.isAir()) {
                solid.put(pos, state);
            }
        });
        // An unmodifiable view over a private copy, so later changes to the caller's map never
        // reach the pattern.
        blocks = Collections.unmodifiableNavigableMap(solid);
    }

    /** The block at a local position; air outside the pattern or where nothing is set. */
    public BlockState blockAt(BlockPos local) {
        return blocks.getOrDefault(local, BlockState.AIR);
    }

    /** The region the pattern covers when placed at {@code origin}. */
    public Region regionAt(BlockPos origin) {
        // The corners are inclusive: size (3,2,4) at origin (10,0,5) covers (10,0,5) to (12,1,8).
        return new Region(origin, origin.plus(size).offset(-1, -1, -1));
    }

    /**
     * The pattern's blocks, at absolute positions, that the snapshot does not hold yet when the
     * pattern is placed at {@code origin}. Air cells are never listed.
     */
    public NavigableMap<BlockPos, BlockState> missing(WorldSnapshot snapshot, BlockPos origin) {
        NavigableMap<BlockPos, BlockState> missing = new TreeMap<>();
        blocks.forEach((local, state) -> {
            BlockPos at = origin.plus(local);
            // Air cells never appear here, because the constructor dropped them.
            if (!snapshot.blockAt(at).equals(state)) {
                missing.put(at, state);
            }
        });
        return missing;
    }
}
