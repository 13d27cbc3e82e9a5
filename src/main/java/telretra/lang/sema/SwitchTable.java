package telretra.lang.sema;

import java.math.BigInteger;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.CaseLabel;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.types.CType;

/**
 * The labels of one switch: the promoted controlling type, the cases in source order without
 * duplicates, their values converted to that type, and the default label if any.
 */
public record SwitchTable(CType controllingType, List<Case> cases, @Nullable DefaultLabel defaultLabel) {

    /** One case label and its value. */
    public record Case(BigInteger value, CaseLabel label) {
    }

    public SwitchTable {
        // Gives an unmodifiable list. List.copyOf throws NullPointerException for a null list or a
        // null case.
        cases = List.copyOf(cases);
    }

    /**
     * A switch without a default label has a null defaultLabel.
     */
    public boolean hasDefault() {
        return defaultLabel != null;
    }
}
