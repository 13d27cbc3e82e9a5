package telretra.content.model;

import java.util.List;

import telretra.content.ContentId;
import telretra.content.runtime.AutomatonModel;
import telretra.i18n.MessageKey;

/**
 * One bot type: the API functions it grants, its inventory and its starting hardware.
 *
 * @param functions the names of the API functions the type has
 */
public record AutomatonDefinition(
        ContentId id,
        MessageKey display,
        List<String> functions,
        int inventorySlots,
        AutomatonModel.Hardware hardware) {

    /** Inventory slots of a type that names none. */
    public static final int DEFAULT_SLOTS = 16;

    public AutomatonDefinition {
        // Copied so the granted functions cannot change after the definition is built. Null names
        // are rejected.
        functions = List.copyOf(functions);
    }

    /** The declared starting fit. */
    public AutomatonModel model() {
        // A new model is built on every call from the declared hardware.
        return new AutomatonModel(id, hardware);
    }
}
