// Plain stand-in for the host's SlotDisplay.
package net.minecraft.world.item.crafting.display;

import java.util.List;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;

/** The stacks a recipe slot may show. */
public record SlotDisplay(List<ItemStack> stacks) {
	/**
	 * The context is ignored here; the listed stacks come back as given.
	 */
	public List<ItemStack> resolveForStacks(ContextMap context) { return stacks; }

	public ItemStack resolveForFirstStack(ContextMap context) { return stacks.isEmpty() ? ItemStack.EMPTY : stacks.get(0); }
}
