/*
 * Adapts the platform's ValueInput to the DataIn reader by forwarding each getter to the matching
 * input call, so parsing and error handling follow that input's own rules. Only itemSlots and
 * getItems add logic: they read the child under a key and treat a missing child as empty.
 */
package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;

/**
 * A {@link DataIn} over a platform {@link ValueInput}.
 */
final class ValueIn implements DataIn {
    private final ValueInput input;

    ValueIn(final ValueInput input) {
        this.input = input;
    }

    @Override
    public <T> Optional<T> get(final String key, final Codec<T> codec) {
        return this.input.read(key, codec);
    }

    @Override
    public boolean has(final String key) {
        // Presence without decoding: parse to an untyped tree, so the probe is not
        // hostage to any one codec (a tag id mismatch is still "present").
        return this.input.read(key, Codec.PASSTHROUGH).isPresent();
    }

    @Override
    public <T> Optional<T> getRoot(final MapCodec<T> codec) {
        return this.input.read(codec);
    }

    @Override
    public Optional<Integer> getInt(final String key) {
        return this.input.getInt(key);
    }

    @Override
    public int getInt(final String key, final int fallback) {
        // The fallback is returned when the key is absent or not readable as an int.
        return this.input.getIntOr(key, fallback);
    }

    @Override
    public byte getByte(final String key, final byte fallback) {
        return this.input.getByteOr(key, fallback);
    }

    @Override
    public Optional<String> getString(final String key) {
        return this.input.getString(key);
    }

    @Override
    public int itemSlots(final String key) {
        // Each Items entry is decoded with its slot, and the highest slot plus one is the count.
        // Slots 2 and 5 give 6, and an empty or missing list gives -1 + 1 = 0.
        return this.input.childOrEmpty(key).listOrEmpty("Items", ItemStackWithSlot.CODEC)
                .stream()
                .mapToInt(ItemStackWithSlot::slot)
                .max()
                .orElse(-1) + 1;
    }

    @Override
    public void getItems(final String key, final NonNullList<ItemStack> into) {
        // With childOrEmpty, a missing key loads from an empty child instead of failing.
        ContainerHelper.loadAllItems(this.input.childOrEmpty(key), into);
    }
}
