// Plain stand-in for the host's Display entities.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An entity that only shows something. */
public abstract class Display extends Entity {
	private Transformation transformation = Transformation.IDENTITY;

	protected Display(EntityType<?> type, Level level) { super(type, level); }

	/**
	 * No synced values; the game keeps the transformation in synced data.
	 */
	protected void defineSynchedData(SynchedEntityData.Builder builder) {}

	/**
	 * Only the transformation; the game also loads billboard, brightness and view range.
	 */
	protected void readAdditionalSaveData(ValueInput input) {
		input.read("transformation", Transformation.EXTENDED_CODEC).ifPresent(t -> transformation = t);
	}

	protected void addAdditionalSaveData(ValueOutput output) {
		output.store("transformation", Transformation.EXTENDED_CODEC, transformation);
	}

	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

	public static class BlockDisplay extends Display {
		private BlockState state = Blocks.AIR.defaultBlockState();

		public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }

		public BlockState getBlockState() { return state; }

		protected void readAdditionalSaveData(ValueInput input) {
			super.readAdditionalSaveData(input);
			input.read("block_state", BlockState.CODEC).ifPresent(s -> state = s);
		}

		protected void addAdditionalSaveData(ValueOutput output) {
			super.addAdditionalSaveData(output);
			output.store("block_state", BlockState.CODEC, state);
		}
	}
}
