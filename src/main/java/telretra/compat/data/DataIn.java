package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * A read cursor over saved data. A missing or unreadable value reads as empty or as the fallback;
 * nothing here throws.
 */
public interface DataIn {
    <T> Optional<T> get(String key, Codec<T> codec);

    boolean has(String key);

    /** The whole compound decoded as one map. */
    <T> Optional<T> getRoot(MapCodec<T> codec);

    /**
     * Empty when the key is missing or does not hold a readable int.
     */
    Optional<Integer> getInt(String key);

    /**
     * fallback stands in for an unreadable value as well as a missing one.
     */
    int getInt(String key, int fallback);

    /**
     * fallback stands in for an unreadable value as well as a missing one.
     */
    byte getByte(String key, byte fallback);

    Optional<String> getString(String key);

    /** One more than the highest slot in the {@code Items} list under {@code key}; 0 when there is none. */
    int itemSlots(String key);

    /** Loads the stacks under {@code key} into their slots; {@code into} is untouched when the key is missing. */
    void getItems(String key, NonNullList<ItemStack> into);
}
