// Plain stand-in for the host's Inventory.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 slots (the first 9 the hotbar) and the off hand as slot 40. */
public final class Inventory implements Container {
	public static final int OFF_HAND = 40;
	private final NonNullList<ItemStack> items = NonNullList.withSize(41, ItemStack.EMPTY);
	private final Player player;
	private int selected;

	public Inventory(Player player) { this.player = player; }

	public Player player() { return player; }

	public int getContainerSize() { return items.size(); }

	public ItemStack getItem(int slot) { return items.get(slot); }

	public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }

	public int getSelectedSlot() { return selected; }

	public ItemStack getSelectedItem() { return getItem(selected); }

	/** Merges {@code stack} into matching stacks, then empty slots; what is left stays in {@code stack}. */
	public boolean add(ItemStack stack) {
		// This scans slots 0 to 35 only; the game first tops up the selected and off-hand stacks.
		for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
			for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
				ItemStack held = items.get(slot);
				if (pass == 0 && !held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
					int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
					held.grow(moved);
					stack.shrink(moved);
				} else if (pass == 1 && held.isEmpty()) {
					items.set(slot, stack.split(stack.getCount()));
				}
			}
		}
		return stack.isEmpty();
	}

	/** Like {@link #add}; what does not fit is dropped in the stand-in. */
	public void placeItemBackInInventory(ItemStack stack) { add(stack); }
}
