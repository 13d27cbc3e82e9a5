// Plain stand-in for the host's CompoundContainer.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Two containers seen as one, the first's slots first. */
public class CompoundContainer implements Container {
	/**
	 * setChanged reaches neither part here; the game's class passes it to both.
	 */
	private final Container first, second;

	public CompoundContainer(Container first, Container second) {
		this.first = first;
		this.second = second;
	}

	public int getContainerSize() { return first.getContainerSize() + second.getContainerSize(); }

	public ItemStack getItem(int slot) {
		int size = first.getContainerSize();
		return slot < size ? first.getItem(slot) : second.getItem(slot - size);
	}

	public void setItem(int slot, ItemStack stack) {
		int size = first.getContainerSize();
		if (slot < size) first.setItem(slot, stack);
		else second.setItem(slot - size, stack);
	}
}
