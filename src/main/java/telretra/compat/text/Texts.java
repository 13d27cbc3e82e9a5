package telretra.compat.text;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The one place chat components are built. Each result is mutable, for callers to style and append to.
 */
public final class Texts {
    private Texts() {}

    /** Text from the language file; arguments may be components, numbers or strings. */
    public static MutableComponent translatable(String key, Object... args) {
        // Arguments pass through unchanged; the text resolves in the reader's language when shown.
        return Component.translatable(key, args);
    }

    public static MutableComponent literal(String text) {
        return Component.literal(text);
    }

    public static MutableComponent empty() {
        return Component.empty();
    }

    /** The name of the key bound to {@code name}. */
    public static MutableComponent keybind(String name) {
        // Shows the key bound when the text is displayed, not when it is built.
        return Component.keybind(name);
    }
}
