package telretra.i18n;

import java.util.regex.Pattern;

import com.ibm.icu.util.ULocale;

/// A language, by the game's code for it (`en_us`, `de_de`).
public record TelretraLocale(String code) {

    /**
     * Two to four lower-case letters, then optionally an underscore and two to four letters or
     * digits, e.g. en_us. Upper case fails.
     */
    private static final Pattern VALID = Pattern.compile("[a-z]{2,4}(_[a-z0-9]{2,4})?");

    /// The language every catalogue has, and the one a missing message falls back to.
    public static final TelretraLocale EN_US = new TelretraLocale("en_us");

    public TelretraLocale {
        if (!VALID.matcher(code).matches()) {
            throw new IllegalArgumentException("Invalid language code '" + code + "'");
        }
    }

    public ULocale toIcu() {
        return new ULocale(code);
    }
}
