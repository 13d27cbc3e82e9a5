// Plain stand-in for the host's DimensionType.
package net.minecraft.world.level.dimension;

/** A dimension's build height: {@code height} blocks from {@code minY}. */
public record DimensionType(int minY, int height) {
	public static final DimensionType OVERWORLD = new DimensionType(-64, 384);
}
