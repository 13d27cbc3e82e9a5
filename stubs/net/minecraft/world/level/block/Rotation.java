// Plain stand-in for the host's Rotation.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A turn about the vertical axis, clockwise seen from above. */
public enum Rotation {
	NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

	public Direction rotate(Direction direction) {
		for (int i = 0; i < ordinal(); i++) direction = direction.getClockWise();
		return direction;
	}
}
