package telretra.i18n;

import java.util.Set;
import java.util.regex.Pattern;

/// A key into the message catalogues: lower-case segments of letters, digits and `_`, joined
/// by dots, such as `runtime.compile_error`.
public record MessageKey(String value) {

    /**
     * Empty segments fail the match, so a leading, trailing or doubled dot is rejected.
     */
    private static final Pattern VALID = Pattern.compile("[a-z0-9_]+(\\.[a-z0-9_]+)*");

    /// The first segments of keys that the game's own language files translate.
    private static final Set<String> VANILLA = Set.of("ui", "gui", "narration", "item", "block", "entity", "key");

    public MessageKey {
        if (!isValid(value)) {
            throw new IllegalArgumentException("Invalid message key '" + value + "'");
        }
    }

    public static boolean isValid(String key) {
        return VALID.matcher(key).matches();
    }

    /// Whether the game's language files translate this key, rather than an ICU catalogue.
    public boolean isVanilla() {
        // Appending a dot lets a one-segment key be its own first segment: "ui" gives "ui",
        // "runtime.compile_error" gives "runtime".
        return VANILLA.contains(value.substring(0, (value + ".").indexOf('.')));
    }

    @Override
    public String toString() {
        return value;
    }
}
