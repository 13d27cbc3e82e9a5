// Plain stand-in for the host's BaseContainerBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A block entity that is a container, saving its items. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
	private final NonNullList<ItemStack> items;

	protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
		super(type, pos, state);
		items = NonNullList.withSize(size, ItemStack.EMPTY);
	}

	public int getContainerSize() { return items.size(); }

	public ItemStack getItem(int slot) { return items.get(slot); }

	/**
	 * Stores the stack as given; the game's container also trims it to the maximum stack size.
	 */
	public void setItem(int slot, ItemStack stack) {
		items.set(slot, stack);
		setChanged();
	}

	protected void loadAdditional(ValueInput input) { ContainerHelper.loadAllItems(input, items); }

	protected void saveAdditional(ValueOutput output) { ContainerHelper.saveAllItems(output, items); }
}
