package telretra.lang.lex;

import java.util.List;

/// 6.4.4.1: "The type of an integer constant is the first of the corresponding
/// list in which its value can be represented."
///
/// This is a list of *candidates* rather than a choice.
public enum IntegerTypeCandidate {
    INT,
    UNSIGNED_INT,
    LONG,
    UNSIGNED_LONG,
    LONG_LONG,
    UNSIGNED_LONG_LONG,
    BIT_PRECISE;

    /// The candidate types, in order, for a constant of the given radix and
    /// suffix. A decimal constant without a `u` suffix gets only signed types.
    public static List<IntegerTypeCandidate> candidatesFor(int radix, IntegerSuffix suffix) {
        boolean decimal = radix == 10;
        return switch (suffix) {
            // Without a suffix, octal and hexadecimal constants may become unsigned. For example,
            // 0xFFFFFFFF becomes unsigned int where int is 32 bits.
            case NONE -> decimal
                ? List.of(INT, LONG, LONG_LONG)
                : List.of(INT, UNSIGNED_INT, LONG, UNSIGNED_LONG,
                    LONG_LONG, UNSIGNED_LONG_LONG);
            // The u suffix allows only unsigned types, whatever the radix.
            case U -> List.of(UNSIGNED_INT, UNSIGNED_LONG, UNSIGNED_LONG_LONG);
            case L -> decimal
                ? List.of(LONG, LONG_LONG)
                : List.of(LONG, UNSIGNED_LONG, LONG_LONG, UNSIGNED_LONG_LONG);
            case UL -> List.of(UNSIGNED_LONG, UNSIGNED_LONG_LONG);
            case LL -> decimal
                ? List.of(LONG_LONG)
                : List.of(LONG_LONG, UNSIGNED_LONG_LONG);
            case ULL -> List.of(UNSIGNED_LONG_LONG);
            // Bit-precise suffixes have exactly one candidate, whatever the radix.
            case WB, UWB -> List.of(BIT_PRECISE);
        };
    }
}
