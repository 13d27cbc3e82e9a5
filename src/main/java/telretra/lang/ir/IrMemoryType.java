package telretra.lang.ir;

/**
 * The width and kind of a memory access. Narrow integer loads widen into an {@code I32}
 * register, signed or unsigned as the load says; narrow stores keep the low bytes.
 */
public enum IrMemoryType {
    /**
     * I8, I16 and I32 all fill an I32 register, so any width check must use size(), not
     * registerType().
     */
    I8(1, IrType.I32), I16(2, IrType.I32), I32(4, IrType.I32), I64(8, IrType.I64),
    F32(4, IrType.F32), F64(8, IrType.F64);

    private final int size;
    private final IrType registerType;

    IrMemoryType(int size, IrType registerType) {
        this.size = size;
        this.registerType = registerType;
    }

    /**
     * Returns the printed spelling, such as {@code i8}.
     *
     * @return the lower-case spelling
     */
    public String spelling() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Returns the access width.
     *
     * @return the size in bytes
     */
    public int size() {
        return size;
    }

    /**
     * Returns the type of the register a load fills and a store reads.
     *
     * @return the register type
     */
    public IrType registerType() {
        return registerType;
    }
}
