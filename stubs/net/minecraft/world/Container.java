// Plain stand-in for the host's Container.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
	int getContainerSize();

	ItemStack getItem(int slot);

	void setItem(int slot, ItemStack stack);

	/**
	 * The game's Container has no default for this method.
	 */
	default ItemStack removeItem(int slot, int count) {
		ItemStack stack = getItem(slot);
		ItemStack taken = stack.split(count);
		setChanged();
		return taken;
	}

	default void setChanged() {}

	default void clearContent() {
		for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
	}
}
