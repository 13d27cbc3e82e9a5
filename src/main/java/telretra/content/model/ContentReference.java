package telretra.content.model;

import java.util.Locale;

/**
 * A typed reference to content, written {@code kind:value}, such as {@code codex:telretra:loops}
 * or {@code chapter:act1.ch2}. The text form is stored per player and synced, so it never
 * changes.
 */
public record ContentReference(Kind kind, String value) {

    /** What a reference points at. */
    public enum Kind {
        /** A codex entry, by id. */
        CODEX,
        /** A mission, by id. */
        MISSION,
        /** A language profile chapter, by profile id. */
        CHAPTER,
        /** An act, by number. */
        ACT,
        /** A bot type, by id. */
        MODEL;

        public String jsonName() {
            // Renaming a constant would change the stored and synced text of every reference of
            // that kind.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Reads the text form.
     *
     * @throws IllegalArgumentException on an unknown kind or an empty value
     */
    public static ContentReference parse(String text) {
        int colon = text.indexOf(':');
        // Rejects a missing colon, an empty kind (":x") and an empty value ("codex:"). Only the
        // first colon splits, so "codex:telretra:loops" has the value "telretra:loops".
        if (colon <= 0 || colon == text.length() - 1) {
            throw new IllegalArgumentException("Not a content reference: " + text);
        }
        // An unknown kind throws IllegalArgumentException from valueOf. Locale.ROOT keeps case
        // mapping the same in every locale.
        Kind kind = Kind.valueOf(text.substring(0, colon).toUpperCase(Locale.ROOT));
        return new ContentReference(kind, text.substring(colon + 1));
    }

    @Override
    public String toString() {
        return kind.jsonName() + ":" + value;
    }
}
