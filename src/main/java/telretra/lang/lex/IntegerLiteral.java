package telretra.lang.lex;

import java.math.BigInteger;
import java.util.Optional;

/// The value of an integer constant's spelling: `42`, `0x2Au`, `0b1010`, `052`, `1'000'000ull`.
///
/// @param radix 10, 16, 8 or 2, which {@link IntegerTypeCandidate#candidatesFor} takes
public record IntegerLiteral(BigInteger value, int radix, IntegerSuffix suffix) {

    /// The literal a pp-number spells, or empty when it is no valid integer constant.
    public static Optional<IntegerLiteral> parse(String text) {
        // Separators are dropped to read the value, but checked on the original text below.
        String digits = text.replace("'", "");
        int radix = 10;
        int start = 0;
        // A leading 0 with more after it picks the radix: 0x is hex, 0b binary, anything else
        // octal. A lone 0 stays decimal.
        if (digits.length() > 1 && digits.charAt(0) == '0') {
            char second = Character.toLowerCase(digits.charAt(1));
            radix = second == 'x' ? 16 : second == 'b' ? 2 : 8;
            // Octal keeps its leading 0 as a digit. 0x and 0b skip their two prefix characters.
            start = radix == 8 ? 0 : 2;
        }
        int end = start;
        while (end < digits.length() && Character.digit(digits.charAt(end), radix) >= 0) {
            end++;
        }
        // A digit separator may only stand between digits.
        if (end == start || text.startsWith("'") || text.contains("''") || text.endsWith("'")) {
            return Optional.empty();
        }
        // BigInteger holds a value of any size, so nothing is range-checked here.
        BigInteger value = new BigInteger(digits.substring(start, end), radix);
        int base = radix;
        // Everything after the digits must be a valid suffix. Otherwise the result is empty: 09
        // fails because 9 is not an octal digit.
        return IntegerSuffix.of(digits.substring(end)).map(suffix -> new IntegerLiteral(value, base, suffix));
    }
}
