package telretra.lang.ir;

import java.util.EnumSet;
import java.util.Set;

/**
 * A binary operator. Both operands have the instruction's type; the result has that type too,
 * except for the comparisons, which always produce an {@link IrType#I32} 0 or 1.
 */
public enum IrBinaryOp {
    /**
     * Addition. On integers it is signed and <em>checked</em>: the machine faults when the exact
     * result does not fit the register type, as C leaves signed overflow undefined. Unsigned and
     * pointer arithmetic that must wrap uses {@link #ADD_U} instead. Floats follow IEEE 754.
     */
    ADD(Operands.ALL),
    /** Subtraction, checked on integers as {@link #ADD} is. */
    SUB(Operands.ALL),
    /** Multiplication, checked on integers as {@link #ADD} is. */
    MUL(Operands.ALL),
    /** Floating division. */
    DIV(Operands.FLOATING),
    /** Signed division, rounding toward zero; faults on a zero divisor and on MIN / -1. */
    DIV_S(Operands.INTEGER),
    /** Unsigned division; faults on a zero divisor. */
    DIV_U(Operands.INTEGER),
    /** Signed remainder, with the sign of the dividend; faults as {@link #DIV_S} does. */
    REM_S(Operands.INTEGER),
    /** Unsigned remainder; faults on a zero divisor. */
    REM_U(Operands.INTEGER),
    /**
     * The bitwise operators apply to integers only.
     */
    AND(Operands.INTEGER),
    OR(Operands.INTEGER),
    XOR(Operands.INTEGER),
    SHL(Operands.INTEGER),
    /** Arithmetic right shift. */
    SHR_S(Operands.INTEGER),
    /** Logical right shift. */
    SHR_U(Operands.INTEGER),
    /**
     * Equality applies to every type, and its result is an I32.
     */
    EQ(Operands.ALL),
    NE(Operands.ALL),
    /** Floating less-than; false when either operand is NaN. */
    LT(Operands.FLOATING),
    /** Floating less-or-equal; false when either operand is NaN. */
    LE(Operands.FLOATING),
    /**
     * The integer orderings come in signed and unsigned forms. Only less-than and less-or-equal
     * exist.
     */
    LT_S(Operands.INTEGER),
    LT_U(Operands.INTEGER),
    LE_S(Operands.INTEGER),
    LE_U(Operands.INTEGER),
    /** Wrapping 64-bit addition, modulo 2<sup>64</sup>; never faults. */
    ADD_U(Operands.WIDE),
    /** Wrapping 64-bit subtraction; never faults. */
    SUB_U(Operands.WIDE),
    /** Wrapping 64-bit multiplication; never faults. */
    MUL_U(Operands.WIDE);

    /**
     * This set drives both isComparison and the I32 destination type of a Binary. A new comparison
     * must be added here too.
     */
    private static final Set<IrBinaryOp> COMPARISONS = EnumSet.of(EQ, NE, LT, LE, LT_S, LT_U, LE_S, LE_U);

    private final Set<IrType> operands;

    IrBinaryOp(Set<IrType> operands) {
        // The set is shared between constants, not copied, because isWrapping compares it by
        // identity.
        this.operands = operands;
    }

    /**
     * Returns the printed spelling, such as {@code add} or {@code div_s}.
     *
     * @return the lower-case spelling
     */
    public String spelling() {
        // Locale.ROOT keeps the spelling the same under every default locale. The spelling is the
        // opcode name, so renaming a constant renames its opcode.
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Returns whether the operator applies to operands of {@code type}.
     *
     * @param type the operand type
     * @return whether the operator is defined on it
     */
    public boolean supports(IrType type) {
        return operands.contains(type);
    }

    /**
     * Returns whether this is one of the wrapping 64-bit operators, which have a single opcode
     * whatever the instruction's type.
     *
     * @return true for {@code ADD_U}, {@code SUB_U} and {@code MUL_U}
     */
    public boolean isWrapping() {
        // The comparison is by identity, so only constants built with the WIDE set count as
        // wrapping. No other constant may be given that set.
        return operands == Operands.WIDE;
    }

    /**
     * Returns whether this operator compares, producing an {@code I32} 0 or 1.
     *
     * @return true for {@code EQ} through {@code LE_U}
     */
    public boolean isComparison() {
        return COMPARISONS.contains(this);
    }

    /** The operand type sets, shared by the constants. */
    private static final class Operands {
        static final Set<IrType> ALL = EnumSet.allOf(IrType.class);
        static final Set<IrType> INTEGER = EnumSet.of(IrType.I32, IrType.I64);
        static final Set<IrType> FLOATING = EnumSet.of(IrType.F32, IrType.F64);
        /**
         * WIDE is its own set, separate from INTEGER, so the identity test in isWrapping can tell
         * the two apart.
         */
        static final Set<IrType> WIDE = EnumSet.of(IrType.I64);
    }
}
