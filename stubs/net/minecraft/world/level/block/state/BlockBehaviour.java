// Plain stand-in for the host's BlockBehaviour.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/** What a block does when used, turned or mirrored; the defaults do nothing. */
public abstract class BlockBehaviour {
	private final Properties properties;

	protected BlockBehaviour(Properties properties) { this.properties = properties; }

	public Properties properties() { return properties; }

	protected abstract MapCodec<? extends Block> codec();

	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
										  Player player, InteractionHand hand, BlockHitResult hit) {
		return InteractionResult.TRY_WITH_EMPTY_HAND;
	}

	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		return InteractionResult.PASS;
	}

	protected BlockState rotate(BlockState state, Rotation rotation) { return state; }

	protected BlockState mirror(BlockState state, Mirror mirror) { return state; }

	public static class Properties {
		@Nullable ResourceKey<Block> key;
		MapColor mapColor = MapColor.NONE;
		float destroyTime, explosionResistance;
		boolean replaceable;
		SoundType soundType = SoundType.STONE;

		public static Properties of() { return new Properties(); }

		/**
		 * The key is stored but never required; the game's Block constructor throws when no id was
		 * set.
		 */
		public Properties setId(ResourceKey<Block> key) {
			this.key = key;
			return this;
		}

		public Properties mapColor(MapColor color) {
			mapColor = color;
			return this;
		}

		public Properties strength(float destroyTime, float explosionResistance) {
			this.destroyTime = destroyTime;
			this.explosionResistance = explosionResistance;
			return this;
		}

		/** Placing a block may overwrite this one. */
		public Properties replaceable() {
			replaceable = true;
			return this;
		}
	}
}
