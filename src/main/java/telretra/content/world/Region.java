/*
 * Holds an inclusive box of block positions whose corners are sorted per axis, so min holds each
 * axis's smallest coordinate and max its largest; containment, sizes, translation and the cell
 * walk all rely on that.
 */
package telretra.content.world;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** An inclusive box of blocks; the constructor orders the corners. */
public record Region(BlockPos min, BlockPos max) {

    /**
     * Corners may come in any order: (5,0,1) and (2,3,0) become min (2,0,0) and max (5,3,1).
     */
    public Region {
        BlockPos a = min;
        BlockPos b = max;
        min = new BlockPos(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z()));
        max = new BlockPos(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
    }

    public boolean contains(BlockPos pos) {
        return pos.x() >= min.x() && pos.x() <= max.x()
                && pos.y() >= min.y() && pos.y() <= max.y()
                && pos.z() >= min.z() && pos.z() <= max.z();
    }

    /**
     * Both ends count, so min x 2 and max x 5 give a size of 4.
     */
    public int sizeX() {
        return max.x() - min.x() + 1;
    }

    public int sizeY() {
        return max.y() - min.y() + 1;
    }

    public int sizeZ() {
        return max.z() - min.z() + 1;
    }

    public Region translate(BlockPos offset) {
        return new Region(min.plus(offset), max.plus(offset));
    }

    /** Every position, in {@link BlockPos} order (x fastest, then z, then y). */
    public Iterable<BlockPos> positions() {
        return () -> new Iterator<>() {
            private int x = min.x();
            private int y = min.y();
            private int z = min.z();

            @Override
            public boolean hasNext() {
                // y is the outermost counter, so the walk ends once it passes max.y.
                return y <= max.y();
            }

            @Override
            public BlockPos next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                BlockPos pos = new BlockPos(x, y, z);
                // The position is captured first; x steps, wrapping into z, and z wraps into y.
                if (++x > max.x()) {
                    x = min.x();
                    if (++z > max.z()) {
                        z = min.z();
                        y++;
                    }
                }
                return pos;
            }
        };
    }
}
