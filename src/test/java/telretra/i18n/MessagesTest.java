/*
 * Checks message formatting from a locale and an ordered list of catalogues. Messages are
 * formatted with named arguments and plural forms in the locale's number style. An unknown key
 * answers empty, and arguments that do not fit are refused. Key and locale names are validated,
 * and a locale without a catalogue of its own falls back to the built-in English one.
 */
package telretra.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class MessagesTest {

    private static final MessageKey FILES = new MessageKey("test.files");

    private static Messages messages(String code) {
        // The first catalogue's text for test.files wins over the second's "unused", while
        // test.other exists only in the second, so lookup walks the list in order.
        return new Messages(new TelretraLocale(code), List.of(
                Map.of("test.files", "{owner} has {count, plural, one {# file} other {# files}}"),
                Map.of("test.files", "unused", "test.other", "second")));
    }

    @Test
    void formatsNamedArgumentsAndPluralsInTheLocaleAsked() {
        assertEquals(Optional.of("Ada has 1 file"), messages("en_us").format(FILES, Map.of("owner", "Ada", "count", 1)));
        // 1234 takes the "other" plural form, and # prints it with a comma in en_us but a dot in
        // de_de.
        assertEquals(Optional.of("Ada has 1,234 files"),
                messages("en_us").format(FILES, Map.of("owner", "Ada", "count", 1234)));
        assertEquals(Optional.of("Ada has 1.234 files"),
                messages("de_de").format(FILES, Map.of("owner", "Ada", "count", 1234)));
        assertEquals(Optional.of("second"), messages("en_us").format(new MessageKey("test.other")));
        // A key found in no catalogue gives an empty Optional rather than an exception.
        assertEquals(Optional.empty(), messages("en_us").format(new MessageKey("test.missing")));
    }

    @Test
    void refusesArgumentsThatDoNotFit() {
        // A HashMap is used because Map.of refuses null values; a null argument must raise
        // IllegalArgumentException.
        var nulls = new HashMap<String, Object>();
        nulls.put("owner", null);
        assertThrows(IllegalArgumentException.class, () -> messages("en_us").format(FILES, nulls));
        // A list passed as an argument is refused the same way.
        assertThrows(IllegalArgumentException.class,
                () -> messages("en_us").format(FILES, Map.of("owner", List.of())));
    }

    @Test
    void keysAndLocalesAreChecked() {
        assertTrue(MessageKey.isValid("runtime.compile_error"));
        // A slash makes a key invalid, and the constructor refuses a key with a capital letter.
        assertFalse(MessageKey.isValid("codex.a/b"));
        assertThrows(IllegalArgumentException.class, () -> new MessageKey("Runtime"));
        // A key under ui.telretra counts as vanilla, while a runtime key does not.
        assertTrue(new MessageKey("ui.telretra.hub").isVanilla());
        assertFalse(new MessageKey("runtime.console").isVanilla());
        // A locale code containing path characters is refused.
        assertThrows(IllegalArgumentException.class, () -> new TelretraLocale("../en"));
        // the English catalogue answers for a language without its own
        assertEquals(Optional.of("error"), Messages.builtin(new TelretraLocale("fr_fr")).format(new MessageKey("diag.severity.error")));
    }
}
