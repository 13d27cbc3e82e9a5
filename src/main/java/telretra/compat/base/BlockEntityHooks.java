package telretra.compat.base;

import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/**
 * The behaviour half of {@link TelretraBlockEntity}: its saved fields, and what it carries into
 * its item when broken.
 */
public interface BlockEntityHooks {
    /**
     * Reads back what saveData writes; a missing or unreadable value reads as empty or as the
     * fallback, per DataIn.
     */
    void loadData(DataIn in);

    void saveData(DataOut out);

    /** Whether the client gets the whole saved state. */
    default boolean syncsToClient() {
        return false;
    }

    /** Whether the block's item keeps some of this state. */
    default boolean carries() {
        return false;
    }

    /**
     * Does nothing by default.
     */
    default void saveCarried(DataOut out) {
    }

    default void loadCarried(DataIn in) {
    }
}
