// Plain stand-in for the host's RandomSource.
package net.minecraft.util;

import java.util.Random;

/** Random numbers from a seed. */
public final class RandomSource extends Random {
	private RandomSource(long seed) { super(seed); }

	public static RandomSource create(long seed) { return new RandomSource(seed); }
}
