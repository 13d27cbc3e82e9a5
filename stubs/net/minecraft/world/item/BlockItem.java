// Plain stand-in for the host's BlockItem.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
	/** Each block's item, set when the item is made. */
	public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
	private final Block block;

	public BlockItem(Block block, Properties properties) {
		super(properties);
		this.block = block;
		BY_BLOCK.put(block, this);
	}

	public Block getBlock() { return block; }

	/** Places the block against the clicked face, hands it the item's data, and uses up one item outside creative. */
	public InteractionResult useOn(UseOnContext context) {
		BlockPlaceContext place = new BlockPlaceContext(context);
		BlockPos pos = place.getClickedPos();
		Level level = context.getLevel();
		BlockState state = block.getStateForPlacement(place);
		// There is no survive or entity-collision check here, unlike the game's placement check.
		if (state == null || !level.getBlockState(pos).canBeReplaced() || !level.setBlock(pos, state, Block.UPDATE_ALL))
			return InteractionResult.FAIL;
		if (level.getBlockEntity(pos) != null) level.getBlockEntity(pos).applyComponentsFromItemStack(context.getItemInHand());
		block.setPlacedBy(level, pos, state, context.getPlayer(), context.getItemInHand());
		if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) context.getItemInHand().shrink(1);
		return InteractionResult.SUCCESS;
	}
}
