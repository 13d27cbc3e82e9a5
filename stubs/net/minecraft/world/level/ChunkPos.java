// Plain stand-in for the host's ChunkPos.
package net.minecraft.world.level;

/** A 16 by 16 column; packed as x in the low and z in the high 32 bits. */
public record ChunkPos(int x, int z) {
	public static long pack(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

	public static int getX(long packed) { return (int) packed; }

	public static int getZ(long packed) { return (int) (packed >>> 32); }
}
