package telretra.lang.ir;

/**
 * The type of a virtual register. Registers are 64-bit slots: an {@code I32} value is kept
 * sign-extended, and floating values are kept as their raw IEEE bit patterns.
 */
public enum IrType {
    I32, I64, F32, F64;

    /**
     * Returns the printed spelling, such as {@code i32}.
     *
     * @return the lower-case spelling
     */
    public String spelling() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Returns whether this is an integer type.
     *
     * @return true for {@code I32} and {@code I64}
     */
    public boolean isInteger() {
        // F32 and F64 hold raw bit patterns in the 64-bit slot, so they never count as integers.
        return this == I32 || this == I64;
    }
}
