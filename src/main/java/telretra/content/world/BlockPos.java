package telretra.content.world;

import java.util.Comparator;

/** A block position. Ordered by y, then z, then x, so layers come bottom-up. */
public record BlockPos(int x, int y, int z) implements Comparable<BlockPos> {

    /**
     * Y comes first, so sorted positions walk whole layers bottom-up, then rows north to south,
     * then west to east.
     */
    private static final Comparator<BlockPos> ORDER = Comparator.comparingInt(BlockPos::y)
            .thenComparingInt(BlockPos::z)
            .thenComparingInt(BlockPos::x);

    /** One step towards {@code facing}: north is -z, south +z, east +x, west -x. */
    public BlockPos towards(Direction facing) {
        return switch (facing) {
            case NORTH -> offset(0, 0, -1);
            case SOUTH -> offset(0, 0, 1);
            case EAST -> offset(1, 0, 0);
            case WEST -> offset(-1, 0, 0);
        };
    }

    public BlockPos offset(int dx, int dy, int dz) {
        // Plain int arithmetic: coordinates at the int limits wrap around.
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos plus(BlockPos other) {
        return offset(other.x, other.y, other.z);
    }

    public BlockPos down() {
        return offset(0, -1, 0);
    }

    @Override
    public int compareTo(BlockPos other) {
        return ORDER.compare(this, other);
    }
}
