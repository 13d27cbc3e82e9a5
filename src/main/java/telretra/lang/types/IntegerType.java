/*
 * Standard integer types as immutable records that pair a kind with qualifiers. The constants are
 * unqualified instances built through of, and qualified and unqualified return new records instead
 * of changing one. Records compare by their components, so INT equals any fresh
 * of(IntegerKind.INT), while a const int is a different value from INT.
 */
package telretra.lang.types;

/** A standard integer type, {@code bool} included. */
public record IntegerType(IntegerKind kind, Qualifiers qualifiers) implements CType {
    public static final IntegerType BOOL = of(IntegerKind.BOOL);
    public static final IntegerType CHAR = of(IntegerKind.CHAR);
    public static final IntegerType SIGNED_CHAR = of(IntegerKind.SIGNED_CHAR);
    public static final IntegerType UNSIGNED_CHAR = of(IntegerKind.UNSIGNED_CHAR);
    public static final IntegerType SHORT = of(IntegerKind.SHORT);
    public static final IntegerType UNSIGNED_SHORT = of(IntegerKind.UNSIGNED_SHORT);
    public static final IntegerType INT = of(IntegerKind.INT);
    public static final IntegerType UNSIGNED_INT = of(IntegerKind.UNSIGNED_INT);
    public static final IntegerType LONG = of(IntegerKind.LONG);
    public static final IntegerType UNSIGNED_LONG = of(IntegerKind.UNSIGNED_LONG);
    public static final IntegerType LONG_LONG = of(IntegerKind.LONG_LONG);
    public static final IntegerType UNSIGNED_LONG_LONG = of(IntegerKind.UNSIGNED_LONG_LONG);

    /** The unqualified type of {@code kind}. */
    public static IntegerType of(IntegerKind kind) {
        return new IntegerType(kind, Qualifiers.NONE);
    }

    public boolean isBool() {
        return kind == IntegerKind.BOOL;
    }

    @Override
    public IntegerType qualified(Qualifiers added) {
        // Union with the existing qualifiers only adds: const then volatile gives const volatile,
        // and adding const to a const type changes nothing.
        return new IntegerType(kind, qualifiers.union(added));
    }

    @Override
    public IntegerType unqualified() {
        return of(kind);
    }

    @Override
    public String toString() {
        return spelling();
    }
}
