package telretra.lang.lex;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/// Decodes the characters between the quotes of a character constant or string literal.
public final class EscapeSequences {

    /// One decoded character.
    ///
    /// @param value   a code point, or the value of a numeric escape
    /// @param numeric whether it came from an octal or hexadecimal escape: such a value is one
    ///                code unit as it is, where a code point is encoded under the prefix
    public record DecodedCharacter(long value, boolean numeric) {
    }

    private EscapeSequences() {
    }

    /// The characters of the literal, with invalid escapes reported and decoded as the
    /// character after the backslash.
    public static List<DecodedCharacter> decode(Token token, DiagnosticSink sink) {
        String text = token.text();
        // Content starts past the prefix and the opening quote: for u8"ab", start is 3.
        int start = EncodingPrefix.ofLiteral(text).spelling().length() + 1;
        char quote = text.charAt(start - 1);
        // An unterminated literal has no closing quote, so its content runs to the end of the
        // text. The length test keeps a lone quote from serving as both opening and closing quote.
        int end = text.length() > start && text.charAt(text.length() - 1) == quote ? text.length() - 1 : text.length();
        List<DecodedCharacter> characters = new ArrayList<>();
        int i = start;
        while (i < end) {
            // codePointAt lets a supplementary character decode as one character, not two
            // surrogates.
            int c = text.codePointAt(i);
            // A backslash that is the last content character is kept as a plain character.
            if (c != '\\' || i + 1 >= end) {
                characters.add(new DecodedCharacter(c, false));
                i += Character.charCount(c);
                continue;
            }
            int from = i;
            char kind = text.charAt(i + 1);
            i += 2;
            switch (kind) {
                case '\'', '"', '?', '\\' -> characters.add(new DecodedCharacter(kind, false));
                // Java has no \a or \v escape, so their values are written as numbers: 7 and 11.
                case 'a' -> characters.add(new DecodedCharacter(7, false));
                case 'b' -> characters.add(new DecodedCharacter('\b', false));
                case 'f' -> characters.add(new DecodedCharacter('\f', false));
                case 'n' -> characters.add(new DecodedCharacter('\n', false));
                case 'r' -> characters.add(new DecodedCharacter('\r', false));
                case 't' -> characters.add(new DecodedCharacter('\t', false));
                case 'v' -> characters.add(new DecodedCharacter(11, false));
                case '0', '1', '2', '3', '4', '5', '6', '7' -> {
                    long value = kind - '0';
                    // At most three octal digits are read: \1234 is \123 (value 83) followed by
                    // the character 4.
                    for (int digits = 1; digits < 3 && i < end && text.charAt(i) >= '0' && text.charAt(i) <= '7'; digits++) {
                        value = value * 8 + text.charAt(i++) - '0';
                    }
                    // numeric marks the value as one code unit as it stands, not a code point to
                    // encode.
                    characters.add(new DecodedCharacter(value, true));
                }
                case 'x' -> {
                    long value = 0;
                    int digitsStart = i;
                    while (i < end && Character.digit(text.charAt(i), 16) >= 0) {
                        // Past 36 bits the value is out of every unit's range; it stops growing
                        // there rather than wrapping.
                        value = value > 0xF_FFFF_FFFFL ? value : value * 16 + Character.digit(text.charAt(i), 16);
                        i++;
                    }
                    // \x with no hex digits is reported and decoded as the letter x.
                    if (i == digitsStart) {
                        sink.report(DiagnosticCode.INVALID_ESCAPE_SEQUENCE, token.span(), "sequence", "\\x");
                        characters.add(new DecodedCharacter('x', false));
                    } else {
                        characters.add(new DecodedCharacter(value, true));
                    }
                }
                case 'u', 'U' -> {
                    int length = kind == 'u' ? 4 : 8;
                    int digits = 0;
                    long value = 0;
                    while (digits < length && i < end && Character.digit(text.charAt(i), 16) >= 0) {
                        value = value * 16 + Character.digit(text.charAt(i++), 16);
                        digits++;
                    }
                    // Too few digits, a value above U+10FFFF or a surrogate value is reported and
                    // replaced by U+FFFD, so decoding goes on.
                    if (digits < length || value > Character.MAX_CODE_POINT
                            || value >= Character.MIN_SURROGATE && value <= Character.MAX_SURROGATE) {
                        sink.report(DiagnosticCode.INVALID_UNIVERSAL_CHARACTER, token.span(),
                                "sequence", text.substring(from, i));
                        value = 0xFFFD;
                    }
                    characters.add(new DecodedCharacter(value, false));
                }
                // An unknown escape decodes as the character after the backslash, after the
                // report.
                default -> {
                    sink.report(DiagnosticCode.INVALID_ESCAPE_SEQUENCE, token.span(), "sequence", "\\" + kind);
                    characters.add(new DecodedCharacter(kind, false));
                }
            }
        }
        return characters;
    }
}
