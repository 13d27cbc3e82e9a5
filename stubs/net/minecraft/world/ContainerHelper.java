// Plain stand-in for the host's ContainerHelper.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Item lists saved as an {@code Items} list of stacks with their slots. */
public final class ContainerHelper {
	private ContainerHelper() {}

	public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
		ValueOutput.TypedOutputList<ItemStackWithSlot> list = output.list("Items", ItemStackWithSlot.CODEC);
		for (int slot = 0; slot < items.size(); slot++)
			if (!items.get(slot).isEmpty()) list.add(new ItemStackWithSlot(slot, items.get(slot)));
	}

	public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
		for (ItemStackWithSlot entry : input.listOrEmpty("Items", ItemStackWithSlot.CODEC))
			if (entry.slot() < items.size()) items.set(entry.slot(), entry.stack());
	}
}
