package telretra.lang.lex;

/// The encoding prefix of a character constant or string literal: none, `L`, `u8`, `u` or `U`.
public enum EncodingPrefix {
    NONE("", 8),
    WIDE("L", 32),
    UTF8("u8", 8),
    UTF16("u", 16),
    UTF32("U", 32);

    private final String spelling;
    private final int unitBits;

    EncodingPrefix(String spelling, int unitBits) {
        this.spelling = spelling;
        this.unitBits = unitBits;
    }

    /// The prefix a literal's text starts with.
    public static EncodingPrefix ofLiteral(String literalText) {
        // u8 is tested first, because its leading u alone would mean UTF16.
        if (literalText.startsWith("u8")) {
            return UTF8;
        }
        // Empty text has no first character and counts as unprefixed.
        if (literalText.isEmpty()) {
            return NONE;
        }
        return switch (literalText.charAt(0)) {
            case 'L' -> WIDE;
            case 'u' -> UTF16;
            case 'U' -> UTF32;
            // Text that starts with a quote or any other character is unprefixed.
            default -> NONE;
        };
    }

    public String spelling() {
        return spelling;
    }

    /// Whether a code unit is one byte (no prefix, or `u8`).
    public boolean isByteEncoded() {
        return unitBits == 8;
    }

    /// The width of one code unit in bits.
    int unitBits() {
        return unitBits;
    }
}
