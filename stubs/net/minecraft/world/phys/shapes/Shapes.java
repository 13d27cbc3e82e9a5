// Plain stand-in for the host's Shapes.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {
	private static final AABB BLOCK = new AABB(0, 0, 0, 1, 1, 1);

	private Shapes() {}

	/** The full block's shape; in the stand-in a shape is its box. */
	public static AABB block() { return BLOCK; }
}
