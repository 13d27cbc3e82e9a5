/*
 * Writes saved data through the platform's ValueOutput. Each DataOut call forwards one-to-one to
 * the matching output method, so keys and encoding follow the platform. Item lists are the one
 * case that opens a child output under the key.
 */
package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A {@link DataOut} over a platform {@link ValueOutput}.
 */
final class ValueOut implements DataOut {
    /**
     * Every put writes here; the cursor keeps no state of its own.
     */
    private final ValueOutput output;

    ValueOut(final ValueOutput output) {
        this.output = output;
    }

    @Override
    public <T> void put(final String key, final Codec<T> codec, final T value) {
        this.output.store(key, codec, value);
    }

    @Override
    public <T> void putNullable(final String key, final Codec<T> codec, final @Nullable T value) {
        this.output.storeNullable(key, codec, value);
    }

    @Override
    public <T> void putRoot(final MapCodec<T> codec, final T value) {
        // The map codec's own field names become the keys, so no key is passed.
        this.output.store(codec, value);
    }

    @Override
    public void putInt(final String key, final int value) {
        this.output.putInt(key, value);
    }

    @Override
    public void putByte(final String key, final byte value) {
        this.output.putByte(key, value);
    }

    @Override
    public void putString(final String key, final String value) {
        this.output.putString(key, value);
    }

    @Override
    public void putItems(final String key, final NonNullList<ItemStack> stacks) {
        // ContainerHelper.saveAllItems writes the Items list into the child opened under key, one
        // level below this compound.
        ContainerHelper.saveAllItems(this.output.child(key), stacks);
    }
}
