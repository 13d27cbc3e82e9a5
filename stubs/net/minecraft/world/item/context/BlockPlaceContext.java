// Plain stand-in for the host's BlockPlaceContext.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/** A block about to be placed against the clicked face. */
public class BlockPlaceContext extends UseOnContext {
	public BlockPlaceContext(UseOnContext context) {
		super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.hit());
	}

	/** Where the block goes: the clicked block if it may be replaced, else the cell against the face. */
	public BlockPos getClickedPos() {
		BlockPos clicked = super.getClickedPos();
		return getLevel().getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(getClickedFace());
	}
}
