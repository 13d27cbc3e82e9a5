package telretra.editor.model;

/**
 * Turns a lang key and its arguments into a message; on screens, {@code Texts::translatable}.
 *
 * @param <T> the message type
 */
@FunctionalInterface
public interface Translator<T> {
    /**
     * Arguments may be strings or numbers; EditorNarration passes both.
     */
    T translate(String key, Object... args);
}
