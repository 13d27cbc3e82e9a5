package telretra.i18n;

import com.ibm.icu.text.MessageFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * ICU message formatting with named arguments.
 */
final class IcuFormatter {

    private IcuFormatter() { }

    static String format(final String pattern, final TelretraLocale locale, final Map<String, ?> arguments) {
        final var values = new HashMap<String, Object>();
        // Every argument is checked by name before formatting, so one bad value throws before any
        // output is produced.
        arguments.forEach((name, value) -> values.put(name, normalise(name, value)));
        return new MessageFormat(pattern, locale.toIcu()).format(values);
    }

    /** Accept plain scalars; ICU handles the formatting of numbers itself. */
    private static Object normalise(final String name, final Object value) {
        return switch (value) {
            case final String text -> text;
            case final Number number -> number;
            // Booleans are passed as the strings "true" and "false", so patterns match them as
            // text rather than as numbers.
            case final Boolean flag -> flag.toString();
            // Any other type throws, null included.
            case null, default -> throw new IllegalArgumentException(
                    "Argument '" + name + "' must be a string, number or boolean, got "
                            + (value == null ? "null" : value.getClass().getName()));
        };
    }
}
