package telretra.lang.lex;

import java.util.Optional;

/// The suffix of an integer constant, whatever the case and order of its letters.
public enum IntegerSuffix {
    NONE,
    U,
    L,
    UL,
    LL,
    ULL,
    WB,
    UWB;

    /// The suffix spelled by `text` (`u`, `lu`, `uLL`, `wb`, `WBU`, ...), or empty when it is
    /// none. `ll` and `wb` must not mix cases.
    public static Optional<IntegerSuffix> of(String text) {
        boolean unsigned = false;
        String rest = text;
        // u is taken from the front or, failing that, the back, so lu and ul both parse. A u at
        // both ends leaves a u in rest, which fails.
        if (rest.startsWith("u") || rest.startsWith("U")) {
            unsigned = true;
            rest = rest.substring(1);
        } else if (rest.endsWith("u") || rest.endsWith("U")) {
            unsigned = true;
            rest = rest.substring(0, rest.length() - 1);
        }
        // Only same-case pairs are listed, so lL and Wb are rejected. The lone u is free of this
        // rule.
        IntegerSuffix signed = switch (rest) {
            case "" -> NONE;
            case "l", "L" -> L;
            case "ll", "LL" -> LL;
            case "wb", "WB" -> WB;
            default -> null;
        };
        if (signed == null) {
            return Optional.empty();
        }
        if (!unsigned) {
            return Optional.of(signed);
        }
        return Optional.of(switch (signed) {
            case NONE -> U;
            case L -> UL;
            case LL -> ULL;
            // Only WB can reach this branch.
            default -> UWB;
        });
    }

    /// Whether the suffix makes the constant unsigned.
    public boolean isUnsigned() {
        // Only the unsigned constants have names beginning with U.
        return name().startsWith("U");
    }
}
