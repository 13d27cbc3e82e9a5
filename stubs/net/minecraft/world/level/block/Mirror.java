// Plain stand-in for the host's Mirror.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A flip: LEFT_RIGHT swaps north and south, FRONT_BACK east and west. */
public enum Mirror {
	NONE, LEFT_RIGHT, FRONT_BACK;

	/** The rotation that has the effect of this mirror on a block facing {@code facing}. */
	public Rotation getRotation(Direction facing) {
		boolean flips = switch (this) {
			case NONE -> false;
			case LEFT_RIGHT -> facing == Direction.NORTH || facing == Direction.SOUTH;
			case FRONT_BACK -> facing == Direction.EAST || facing == Direction.WEST;
		};
		return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
	}
}
