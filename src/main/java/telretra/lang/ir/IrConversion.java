package telretra.lang.ir;

/**
 * A scalar conversion between register types. Each name is also the name of its opcode.
 * {@code S}/{@code U} in a name tells how an integer side is read or produced: signed or
 * unsigned at its width. An {@code I32} result is always kept sign-extended in its register.
 */
public enum IrConversion {
    /** Sign-extends an {@code I32} to {@code I64}. */
    SEXT_I32(IrType.I32, IrType.I64),
    /** Zero-extends an {@code I32}, read as unsigned, to {@code I64}. */
    ZEXT_I32(IrType.I32, IrType.I64),
    /** Keeps the low 32 bits of an {@code I64}. */
    TRUNC_I32(IrType.I64, IrType.I32),
    /**
     * Integer-to-float conversions read the integer as signed or unsigned, as the S or U says.
     */
    S32_TO_F32(IrType.I32, IrType.F32),
    U32_TO_F32(IrType.I32, IrType.F32),
    S64_TO_F32(IrType.I64, IrType.F32),
    U64_TO_F32(IrType.I64, IrType.F32),
    S32_TO_F64(IrType.I32, IrType.F64),
    U32_TO_F64(IrType.I32, IrType.F64),
    S64_TO_F64(IrType.I64, IrType.F64),
    U64_TO_F64(IrType.I64, IrType.F64),
    /** Truncates toward zero, as the other float-to-integer forms do. */
    F32_TO_S32(IrType.F32, IrType.I32),
    F32_TO_U32(IrType.F32, IrType.I32),
    F32_TO_S64(IrType.F32, IrType.I64),
    F32_TO_U64(IrType.F32, IrType.I64),
    F64_TO_S32(IrType.F64, IrType.I32),
    F64_TO_U32(IrType.F64, IrType.I32),
    F64_TO_S64(IrType.F64, IrType.I64),
    F64_TO_U64(IrType.F64, IrType.I64),
    /**
     * Widening F32 to F64 is exact under IEEE 754.
     */
    F32_TO_F64(IrType.F32, IrType.F64),
    /** Rounds to nearest. */
    F64_TO_F32(IrType.F64, IrType.F32);

    private final IrType from;
    private final IrType to;

    IrConversion(IrType from, IrType to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Returns the printed spelling, such as {@code sext_i32}.
     *
     * @return the lower-case spelling
     */
    public String spelling() {
        // The spelling is the opcode name, so renaming a constant renames its opcode.
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Returns whether the conversion reads an operand of {@code type}.
     *
     * @param type the operand's register type
     * @return whether it is the conversion's source type
     */
    public boolean accepts(IrType type) {
        // Each conversion has exactly one source type, and every other operand type is refused.
        return type == from;
    }

    /**
     * Returns the type of the converted value.
     *
     * @return the result register type
     */
    public IrType resultType() {
        // The result type comes from the conversion, never from the operand.
        return to;
    }
}
