package telretra.content.progression;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/**
 * Maps a diagnostic's codex key (its code, such as {@code E4001}) to the codex entry that
 * explains it. The catalogues hold the links, as {@code codex.link.<code>} with the entry id as
 * the message.
 */
public final class CodexLinks {

    /** The prefix of the link keys. */
    public static final String PREFIX = "codex.link.";

    private CodexLinks() {
    }

    /**
     * The entry linked to the key; empty when no catalogue links it.
     *
     * @param render a key's message, or the key itself when no catalogue holds it
     */
    public static Optional<ContentId> entryFor(String codexKey, Function<MessageKey, String> render) {
        // The code is trimmed and lower-cased, so " E4001" looks up "codex.link.e4001".
        String key = PREFIX + codexKey.strip().toLowerCase(Locale.ROOT);
        // A code that makes no valid message key has no link.
        if (!MessageKey.isValid(key)) {
            return Optional.empty();
        }
        String entry = render.apply(new MessageKey(key)).strip();
        // Rendering gives back the key itself when no catalogue holds it, so equality means
        // unlinked.
        if (entry.equals(key)) {
            return Optional.empty();
        }
        try {
            return Optional.of(ContentId.parse(entry));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
