// Plain stand-in for the host's BlockPos.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

public record BlockPos(int x, int y, int z) implements Comparable<BlockPos> {
	/** By y, then z, then x. */
	public int compareTo(BlockPos o) {
		return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x);
	}

	public int getX() { return x; }

	public int getY() { return y; }

	public int getZ() { return z; }

	public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }

	public BlockPos relative(Direction d) { return offset(d.getStepX(), d.getStepY(), d.getStepZ()); }

	public BlockPos above() { return offset(0, 1, 0); }

	public BlockPos below() { return offset(0, -1, 0); }

	public BlockPos immutable() { return this; }

	public double distSqr(BlockPos o) {
		double dx = x - o.x, dy = y - o.y, dz = z - o.z;
		return dx * dx + dy * dy + dz * dz;
	}

	/** 26 bits of x, 26 of z, 12 of y. */
	public long asLong() { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (long) y & 0xFFF; }

	public static BlockPos of(long packed) {
		return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
	}

	public static BlockPos containing(double x, double y, double z) {
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	/** Every position of the box between {@code a} and {@code b}, both included. */
	public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
		// Builds a full list of new positions with x outermost and z innermost; the game's version
		// walks lazily, x changing fastest, reusing one mutable position.
		List<BlockPos> all = new ArrayList<>();
		for (int x = Math.min(a.x, b.x); x <= Math.max(a.x, b.x); x++)
			for (int y = Math.min(a.y, b.y); y <= Math.max(a.y, b.y); y++)
				for (int z = Math.min(a.z, b.z); z <= Math.max(a.z, b.z); z++) all.add(new BlockPos(x, y, z));
		return all;
	}

	public static Iterable<BlockPos> betweenClosed(int x1, int y1, int z1, int x2, int y2, int z2) {
		return betweenClosed(new BlockPos(x1, y1, z1), new BlockPos(x2, y2, z2));
	}
}
