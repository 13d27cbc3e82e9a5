/*
 * Writes Java values into one CompoundTag, encoding each through the codec ops given at
 * construction. The keyed writers funnel into put, which calls encode and stores the result only
 * when encoding succeeds. On failure, encode logs an error and returns null, so a value that
 * cannot be encoded leaves whatever the key held before. Items are saved under a key through the
 * shared ItemIo.
 */
package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import telretra.compat.codec.Codecs;

/**
 * Writes into a backing {@link CompoundTag}, encoding through a codec ops.
 */
public final class TagOut implements DataOut {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagOut.class);
    private final CompoundTag tag;
    private final DynamicOps<Tag> ops;
    private final ItemIo items;

    /** A writer over {@code tag}, encoding through {@code ops}. */
    public TagOut(final CompoundTag tag, final DynamicOps<Tag> ops, final ItemIo items) {
        this.tag = tag;
        this.ops = ops;
        this.items = items;
    }

    /** Encodes {@code value}, reporting instead of throwing when it does not encode. */
    private <T> @Nullable Tag encode(final Codec<T> codec, final T value, final String what) {
        final DataResult<Tag> result = codec.encodeStart(this.ops, value);
        Codecs.message(result).ifPresent(m -> LOGGER.error("Failed to write {}: {}", what, m));
        return result.result().orElse(null);
    }

    @Override
    public <T> void put(final String key, final Codec<T> codec, final T value) {
        final Tag encoded = encode(codec, value, key);
        // A failed encode skips the write instead of storing a partial or placeholder tag.
        if (encoded != null) {
            this.tag.put(key, encoded);
        }
    }

    @Override
    public <T> void putNullable(final String key, final Codec<T> codec, final @Nullable T value) {
        // A null value writes nothing, so the key keeps any value it already had.
        if (value != null) {
            put(key, codec, value);
        }
    }

    @Override
    public <T> void putRoot(final MapCodec<T> codec, final T value) {
        // Only a compound result can be merged; if encoding fails or yields another tag type,
        // nothing is written. Merging adds the codec's fields beside keys already in the tag
        // instead of replacing the whole tag.
        if (encode(codec.codec(), value, "the root") instanceof final CompoundTag fields) {
            this.tag.merge(fields);
        }
    }

    @Override
    public void putInt(final String key, final int value) {
        put(key, Codec.INT, value);
    }

    @Override
    public void putByte(final String key, final byte value) {
        put(key, Codec.BYTE, value);
    }

    @Override
    public void putString(final String key, final String value) {
        put(key, Codec.STRING, value);
    }

    @Override
    public void putItems(final String key, final NonNullList<ItemStack> stacks) {
        // A new child on each call means putItems replaces, rather than merges with, any earlier
        // item data under the key.
        final CompoundTag child = new CompoundTag();
        this.items.save(child, stacks);
        this.tag.put(key, child);
    }
}
