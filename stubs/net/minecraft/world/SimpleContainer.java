// Plain stand-in for the host's SimpleContainer.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
	private final NonNullList<ItemStack> items;

	public SimpleContainer(int size) { items = NonNullList.withSize(size, ItemStack.EMPTY); }

	public int getContainerSize() { return items.size(); }

	public ItemStack getItem(int slot) { return items.get(slot); }

	public void setItem(int slot, ItemStack stack) {
		// Stored uncapped; the game's SimpleContainer trims the stack to its slot limit.
		items.set(slot, stack);
		setChanged();
	}

	/** Takes the slot's whole stack out. */
	public ItemStack removeItemNoUpdate(int slot) {
		ItemStack stack = items.get(slot);
		items.set(slot, ItemStack.EMPTY);
		return stack;
	}

	public NonNullList<ItemStack> getItems() { return items; }
}
