package telretra.compat.data;

import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * A buffer backed directly by one {@link CompoundTag}. Its input reads a copy
 * of what its output has written so far.
 */
public final class TagTree implements DataTree {
    private final CompoundTag tag = new CompoundTag();
    private final DynamicOps<Tag> ops;
    private final ItemIo items;
    private final DataOut out;

    /** A buffer reading and writing through {@code ops}. */
    public TagTree(final DynamicOps<Tag> ops, final ItemIo items) {
        this.ops = ops;
        this.items = items;
        // The writer shares the tag itself, so every write lands in the buffer immediately.
        this.out = new TagOut(this.tag, ops, items);
    }

    @Override
    public DataOut out() {
        return this.out;
    }

    @Override
    public DataIn in() {
        // Copied so that reading cannot change the buffer and later writes do not show up in a
        // reader already handed out.
        return new TagIn(this.tag.copy(), this.ops, this.items);
    }
}
