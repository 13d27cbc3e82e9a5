// Plain stand-in for the host's Mth.
package net.minecraft.util;

public final class Mth {
	private Mth() {}

	public static double lerp(double delta, double from, double to) { return from + delta * (to - from); }

	public static float lerp(float delta, float from, float to) { return from + delta * (to - from); }

	/** {@code degrees} brought into [-180, 180). */
	public static float wrapDegrees(float degrees) {
		float wrapped = degrees % 360f;
		if (wrapped >= 180f) wrapped -= 360f;
		if (wrapped < -180f) wrapped += 360f;
		return wrapped;
	}

	public static double wrapDegrees(double degrees) {
		double wrapped = degrees % 360.0;
		if (wrapped >= 180.0) wrapped -= 360.0;
		if (wrapped < -180.0) wrapped += 360.0;
		return wrapped;
	}

	/**
	 * Exact here; the game's Mth.sin reads a lookup table, so its results differ slightly.
	 */
	public static float sin(float radians) { return (float) Math.sin(radians); }

	public static float cos(float radians) { return (float) Math.cos(radians); }
}
