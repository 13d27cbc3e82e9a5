/*
 * Reads typed values back out of one CompoundTag, turning each stored tag into a Java value
 * through the codec ops given at construction. The keyed getters all go through get, which looks
 * up the key and passes the tag to decode. When parsing fails, decode logs a warning and yields
 * empty, so a malformed value reads like a missing one. Item data under a key is sized by
 * itemSlots and loaded by getItems through the shared ItemIo.
 */
package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import telretra.compat.codec.Codecs;

/**
 * Reads from a backing {@link CompoundTag}, decoding through a codec ops.
 */
public final class TagIn implements DataIn {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagIn.class);
    private static final String ITEMS = "Items";
    private static final String SLOT = "Slot";
    private final CompoundTag tag;
    private final DynamicOps<Tag> ops;
    private final ItemIo items;

    /** A reader over {@code tag}, decoding through {@code ops}. */
    public TagIn(final CompoundTag tag, final DynamicOps<Tag> ops, final ItemIo items) {
        this.tag = tag;
        this.ops = ops;
        this.items = items;
    }

    /** Decodes {@code value}, warning instead of throwing when it does not parse. */
    private <T> Optional<T> decode(final Codec<T> codec, final Tag value, final String what) {
        final DataResult<T> result = codec.parse(this.ops, value);
        // The warning names the key, or "the root" for getRoot, so the bad entry can be found in
        // the log.
        Codecs.message(result).ifPresent(m -> LOGGER.warn("Failed to read {}: {}", what, m));
        return result.result();
    }

    @Override
    public <T> Optional<T> get(final String key, final Codec<T> codec) {
        final Tag value = this.tag.get(key);
        // A missing key returns empty without logging; only a present value that fails to parse
        // warns.
        return value == null ? Optional.empty() : decode(codec, value, key);
    }

    @Override
    public boolean has(final String key) {
        // True for a tag of any type under the key, so has can be true while a typed getter
        // returns empty.
        return this.tag.contains(key);
    }

    @Override
    public <T> Optional<T> getRoot(final MapCodec<T> codec) {
        return decode(codec.codec(), this.tag, "the root");
    }

    @Override
    public Optional<Integer> getInt(final String key) {
        return get(key, Codec.INT);
    }

    @Override
    public int getInt(final String key, final int fallback) {
        return getInt(key).orElse(fallback);
    }

    @Override
    public byte getByte(final String key, final byte fallback) {
        return get(key, Codec.BYTE).orElse(fallback);
    }

    @Override
    public Optional<String> getString(final String key) {
        return get(key, Codec.STRING);
    }

    @Override
    public int itemSlots(final String key) {
        int slots = 0;
        // A missing key, a non-compound child, or an absent or non-list Items entry all give 0.
        if (this.tag.get(key) instanceof final CompoundTag child
                && child.get(ITEMS) instanceof final ListTag list) {
            for (final Tag entry : list) {
                final Tag slot = entry instanceof final CompoundTag stack ? stack.get(SLOT) : null;
                if (slot != null) {
                    // The byte is masked to 0..255 and one is added to turn a slot index into a
                    // count. Slot bytes 0 and 3 give 4, a byte of -1 counts as slot 255 and gives
                    // 256, and an unparseable Slot counts as slot 0. Entries without a Slot are
                    // skipped.
                    slots = Math.max(slots, (decode(Codec.BYTE, slot, SLOT).orElse((byte) 0) & 0xFF) + 1);
                }
            }
        }
        return slots;
    }

    @Override
    public void getItems(final String key, final NonNullList<ItemStack> into) {
        if (this.tag.get(key) instanceof final CompoundTag child) {
            // When the key is missing or not a compound, into is left as it was.
            this.items.load(child, into);
        }
    }
}
