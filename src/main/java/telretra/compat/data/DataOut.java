package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A write cursor. A value that does not encode is left out, never thrown.
 */
public interface DataOut {
    <T> void put(String key, Codec<T> codec, T value);

    /** Null leaves the key out. */
    <T> void putNullable(String key, Codec<T> codec, @Nullable T value);

    /** Merges the map's fields into this compound. */
    <T> void putRoot(MapCodec<T> codec, T value);

    /**
     * Read back with DataIn.getInt under the same key.
     */
    void putInt(String key, int value);

    /**
     * Read back with DataIn.getByte under the same key.
     */
    void putByte(String key, byte value);

    /**
     * Read back with DataIn.getString under the same key.
     */
    void putString(String key, String value);

    /** Writes a fresh child under {@code key} holding the stacks as an {@code Items} list with their slots. */
    void putItems(String key, NonNullList<ItemStack> stacks);
}
