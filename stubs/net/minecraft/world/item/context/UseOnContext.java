// Plain stand-in for the host's UseOnContext.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

public class UseOnContext {
	private final Level level;
	private final @Nullable Player player;
	private final InteractionHand hand;
	private final ItemStack stack;
	private final BlockHitResult hit;

	public UseOnContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
		this.level = level;
		this.player = player;
		this.hand = hand;
		this.stack = stack;
		this.hit = hit;
	}

	public Level getLevel() { return level; }

	public @Nullable Player getPlayer() { return player; }

	public InteractionHand getHand() { return hand; }

	public ItemStack getItemInHand() { return stack; }

	public BlockPos getClickedPos() { return hit.getBlockPos(); }

	public Direction getClickedFace() { return hit.getDirection(); }

	/** The horizontal direction the player faces; north without a player. */
	public Direction getHorizontalDirection() { return player == null ? Direction.NORTH : player.getDirection(); }

	protected BlockHitResult hit() { return hit; }
}
