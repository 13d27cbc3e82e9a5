package telretra.compat.data;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Item lists for the tag cursors: an {@code Items} list of stacks, each with its {@code Slot} byte.
 */
public interface ItemIo {
    /**
     * Each stack goes to the index given by its Slot byte.
     */
    void load(CompoundTag tag, NonNullList<ItemStack> into);

    /**
     * Writes each stack with its index as its Slot byte.
     */
    void save(CompoundTag tag, NonNullList<ItemStack> stacks);
}
