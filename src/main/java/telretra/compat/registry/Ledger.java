package telretra.compat.registry;

import java.util.ArrayList;
import java.util.List;

/**
 * Registrations waiting for the platform, kept in the order they were queued.
 */
public final class Ledger {
    /** What an entry registers; its value is a Block, an Item, a BlockEntityType, an EntityType or a StatFormat. */
    public enum Kind {
        BLOCK,
        ITEM,
        BLOCK_ENTITY,
        ENTITY,
        STAT
    }

    /**
     * value must be of the type listed for kind on Kind.
     */
    public record Entry(Kind kind, String path, Object value) {
    }

    /**
     * Kept in insertion order, so drain hands entries back in the order they were queued.
     */
    private final List<Entry> entries = new ArrayList<>();

    public void add(Kind kind, String path, Object value) {
        entries.add(new Entry(kind, path, value));
    }

    /** Every entry queued so far, leaving the ledger empty. */
    public List<Entry> drain() {
        // The copy is taken before clearing, so the returned list survives the clear and cannot be
        // changed.
        List<Entry> drained = List.copyOf(entries);
        entries.clear();
        return drained;
    }
}
