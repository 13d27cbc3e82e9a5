/*
 * Exercises the data layer over Minecraft tags: reads that meet a value of the wrong type, item
 * lists written to a DataTree and read back slot by slot, and a saved store written into a world
 * folder and reloaded by a second server. The DISK item is registered once when the class loads,
 * so item stacks in these tests have an item the registry knows.
 */
package telretra.compat.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataTest {
    /**
     * Registered once, when the class loads, so that item stacks can be saved and read back by the
     * registry's id.
     */
    private static final Item DISK = Registry.register(BuiltInRegistries.ITEM,
        Identifier.fromNamespaceAndPath("test", "disk"), new Item(new Item.Properties()));

    @Test
    void badDataReadsAsEmptyOrTheFallback() {
        // Both keys hold strings, so every read below meets a value of the wrong type.
        CompoundTag tag = new CompoundTag();
        tag.put("n", new StringTag("seven"));
        tag.put("inv", new StringTag("none"));
        DataIn in = Data.fromTag(RegistryAccess.EMPTY, tag);
        // A string under an int key reads as empty, or as the fallback 7 when one is given.
        assertEquals(Optional.empty(), in.getInt("n"));
        assertEquals(7, in.getInt("n", 7));
        assertEquals(Optional.empty(), in.get("n", BlockState.CODEC));
        // has only checks that the key exists, not the type of its value.
        assertTrue(in.has("n"));
        assertFalse(in.has("m"));
        // A string where an item list should be counts as zero slots.
        assertEquals(0, in.itemSlots("inv"));
    }

    @Test
    void itemsKeepTheirSlots() {
        NonNullList<ItemStack> stacks = NonNullList.withSize(5, ItemStack.EMPTY);
        // Only slot 3 of the 5 holds items.
        stacks.set(3, new ItemStack(DISK, 2));
        DataTree tree = Data.tree();
        tree.out().putItems("inv", stacks);
        // A null value writes nothing, so has("none") is false below.
        tree.out().putNullable("none", Codec.STRING, null);
        DataIn in = tree.in();
        assertFalse(in.has("none"));
        // The test expects 4, the filled index 3 plus one, rather than the list's size of 5.
        assertEquals(4, in.itemSlots("inv"));
        NonNullList<ItemStack> read = NonNullList.withSize(5, ItemStack.EMPTY);
        in.getItems("inv", read);
        assertSame(DISK, read.get(3).getItem());
        assertEquals(2, read.get(3).getCount());
        // A missing key leaves the target list as it was, so slot 3 still holds 2.
        in.getItems("missing", read);
        assertEquals(2, read.get(3).getCount());
    }

    @Test
    void storesAreSavedIntoTheWorldFolder(@TempDir Path world) {
        // The no-argument constructor makes a fresh store; the codec keeps n under the key "n".
        SavedType<Counter> type = new SavedType<>("counter", Counter::new,
            Codec.INT.fieldOf("n").codec().xmap(Counter::new, counter -> counter.n));
        ServerLevel level = new MinecraftServer(world, null).overworld();
        Counter counter = SavedStores.of(level, type);
        counter.n = 41;
        // setDirty is what makes saveAll below write the store; an unmarked store is not saved.
        counter.setDirty();
        level.getDataStorage().saveAll();
        // A second server on the same folder reads the saved 41 back.
        assertEquals(41, SavedStores.of(new MinecraftServer(world, null).overworld(), type).n);
    }

    static final class Counter extends TelretraSavedData {
        int n;

        /**
         * Used by the saved type for a world that has no saved store yet.
         */
        Counter() {}

        /**
         * Used by the codec when a saved value is read back.
         */
        Counter(int n) {
            this.n = n;
        }
    }
}
