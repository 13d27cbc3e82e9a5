package telretra.lang.lex;

import java.nio.charset.StandardCharsets;
import java.util.List;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/// Encodes decoded characters into the code units of an encoding prefix.
final class CodeUnits {

    private CodeUnits() {
    }

    /// Appends the units of one character: a numeric escape's value as one unit (cut to the
    /// unit's width, and reported when it does not fit), a code point in UTF-8 for byte
    /// encodings, in UTF-16 for `u` and as one unit for `L` and `U`.
    static void encode(Token token, EscapeSequences.DecodedCharacter character, EncodingPrefix prefix,
                       List<Long> units, DiagnosticSink sink) {
        long value = character.value();
        if (character.numeric()) {
            // An 8-bit unit gives mask 0xFF: \x1FF is reported as out of range and stored as 0xFF.
            long mask = (1L << prefix.unitBits()) - 1;
            if ((value & ~mask) != 0) {
                sink.report(DiagnosticCode.ESCAPE_SEQUENCE_OUT_OF_RANGE, token.span(), "literal", token.text());
            }
            units.add(value & mask);
            return;
        }
        // Only a numeric escape can exceed a code point, and it returned above, so the int cast
        // keeps the value.
        int codePoint = (int) value;
        switch (prefix) {
            case NONE, UTF8 -> {
                // toChars gives a surrogate pair above U+FFFF, which UTF-8 encodes as 4 bytes.
                for (byte unit : new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8)) {
                    // The mask turns Java's signed byte into a unit from 0 to 255.
                    units.add(unit & 0xFFL);
                }
            }
            case UTF16 -> {
                for (char unit : Character.toChars(codePoint)) {
                    units.add((long) unit);
                }
            }
            // 32-bit units hold any code point as one unit.
            case WIDE, UTF32 -> units.add((long) codePoint);
        }
    }
}
