package telretra.common.terminal;

import java.util.Map;

/**
 * Text coming into the editor from outside (the clipboard, a drop): line breaks become
 * {@code \n}, stray control characters are dropped, and text that is too long or not text at all
 * is refused.
 */
public final class TextImport {

    /** The most characters one import brings in. */
    public static final int MAX_CHARS = 32767;

    /** What an import gives: the text to insert, or why there is none. */
    public sealed interface Result permits Text, Refused {}

    public record Text(String text) implements Result {}

    /** A refusal; the key is an ICU catalogue key. */
    public record Refused(String key, Map<String, ?> arguments) implements Result {}

    private TextImport() {
    }

    public static Result normalise(String raw) {
        // A NUL anywhere marks the input as binary, so it is refused whole before any other
        // rewriting.
        if (raw.indexOf('\0') >= 0) {
            return new Refused("import.binary", Map.of());
        }
        // "\r\n" must be replaced before a lone '\r'; otherwise one Windows line break would
        // become two line breaks.
        String text = raw.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder kept = new StringBuilder(text.length());
        // Newline and tab are the only control characters kept; all others are dropped.
        text.codePoints()
                .filter(c -> c == '\n' || c == '\t' || !Character.isISOControl(c))
                .forEach(kept::appendCodePoint);
        // The limit applies after dropping, and counts UTF-16 chars, so a character outside the
        // BMP counts as two.
        if (kept.length() > MAX_CHARS) {
            return new Refused("import.too_large", Map.of("max", MAX_CHARS));
        }
        return new Text(kept.toString());
    }
}
