package telretra.lang.ir;

/**
 * A unary operator.
 */
public enum IrUnaryOp {
    /**
     * Negation. On integers it faults when the result does not fit, as the signed
     * {@link IrBinaryOp#SUB} does: negating the most negative value is an overflow.
     */
    NEG,
    /** Bitwise complement, integers only. */
    NOT;

    /**
     * Returns the printed spelling, such as {@code neg}.
     *
     * @return the lower-case spelling
     */
    public String spelling() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Returns whether the operator applies to operands of {@code type}.
     *
     * @param type the operand type
     * @return whether the operator is defined on it
     */
    public boolean supports(IrType type) {
        // NEG applies to every type, floats included. NOT applies only to I32 and I64.
        return this == NEG || type.isInteger();
    }
}
