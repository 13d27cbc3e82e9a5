// Plain stand-in for the host's BlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.*;

import org.jspecify.annotations.Nullable;

public abstract class BlockEntity {
	private final BlockEntityType<?> type;
	protected final BlockPos worldPosition;
	private BlockState state;
	protected @Nullable Level level;
	private boolean removed;

	/**
	 * No check that the type accepts the state; the game's constructor throws when it does not,
	 * and the stub types list no blocks.
	 */
	protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		this.type = type;
		this.worldPosition = pos;
		this.state = state;
	}

	public BlockEntityType<?> getType() { return type; }

	public BlockPos getBlockPos() { return worldPosition; }

	public BlockState getBlockState() { return state; }

	public void setBlockState(BlockState state) { this.state = state; }

	public @Nullable Level getLevel() { return level; }

	public void setLevel(Level level) { this.level = level; }

	public boolean isRemoved() { return removed; }

	public void setRemoved() { removed = true; }

	public void clearRemoved() { removed = false; }

	/**
	 * Does nothing here; the game's version marks the chunk unsaved and updates comparators.
	 */
	public void setChanged() {}

	protected void loadAdditional(ValueInput input) {}

	protected void saveAdditional(ValueOutput output) {}

	protected void collectImplicitComponents(DataComponentMap.Builder components) {}

	protected void applyImplicitComponents(DataComponentGetter components) {}

	public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
		TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
		saveAdditional(output);
		return output.buildResult();
	}

	/** Reads the saved data back, as when its chunk loads. */
	public final void loadWithComponents(ValueInput input) { loadAdditional(input); }

	/** The data a client gets when the chunk is sent. */
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

	public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() { return null; }

	/** Takes the placed item's components. */
	public final void applyComponentsFromItemStack(ItemStack stack) { applyImplicitComponents(stack); }
}
