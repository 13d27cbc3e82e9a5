// Plain stand-in for the host's ItemStackWithSlot.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;

/** One saved stack with its slot number, stored as an unsigned byte. */
public record ItemStackWithSlot(int slot, ItemStack stack) {
	public static final Codec<ItemStackWithSlot> CODEC = RecordCodecBuilder.create(i -> i.group(
		Codec.BYTE.xmap(b -> b & 0xFF, n -> (byte) n.intValue()).fieldOf("Slot").forGetter(ItemStackWithSlot::slot),
		ItemStack.MAP_CODEC.forGetter(ItemStackWithSlot::stack)
	).apply(i, ItemStackWithSlot::new));
}
