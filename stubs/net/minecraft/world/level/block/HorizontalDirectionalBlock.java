// Plain stand-in for the host's HorizontalDirectionalBlock.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Rotate and mirror are not overridden here, so FACING stays put; the game's class turns it.
 */
public abstract class HorizontalDirectionalBlock extends Block {
	public static final EnumProperty<Direction> FACING =
		EnumProperty.create("facing", Direction.class, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

	protected HorizontalDirectionalBlock(Properties properties) { super(properties); }
}
