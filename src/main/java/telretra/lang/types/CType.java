package telretra.lang.types;

/**
 * A C type. Types are values: two types are equal when they are the same
 * type with the same qualifiers, struct, union and enum types by the identity
 * of their {@link TagDeclaration}.
 */
public sealed interface CType permits VoidType, IntegerType, BitIntType, FloatingType, PointerType,
        NullptrType, ArrayType, FunctionType, StructType, UnionType, EnumType {

    /** The qualifiers of this type; those of its element for an array. */
    Qualifiers qualifiers();

    /** This type with {@code qualifiers} added to its own. */
    CType qualified(Qualifiers qualifiers);

    /** This type without qualifiers. */
    CType unqualified();

    default boolean isVoid() {
        return this instanceof VoidType;
    }

    /** Standard integer types (with {@code bool}), {@code _BitInt} and enums. */
    default boolean isInteger() {
        return this instanceof IntegerType || this instanceof BitIntType || this instanceof EnumType;
    }

    default boolean isFloating() {
        return this instanceof FloatingType;
    }

    default boolean isArithmetic() {
        return isInteger() || isFloating();
    }

    /** Arithmetic types, pointers and {@code nullptr_t}. */
    default boolean isScalar() {
        return isArithmetic() || isPointer() || this instanceof NullptrType;
    }

    default boolean isPointer() {
        return this instanceof PointerType;
    }

    default boolean isArray() {
        return this instanceof ArrayType;
    }

    default boolean isFunction() {
        return this instanceof FunctionType;
    }

    /** A struct or a union. */
    default boolean isRecord() {
        return this instanceof StructType || this instanceof UnionType;
    }

    /**
     * Whether the type is complete: false for void, a tag not yet defined, an
     * array of unknown length, and a function, which has no size.
     */
    default boolean isComplete() {
        // True by default; only the types that override this can be incomplete.
        return true;
    }

    /**
     * C type compatibility within one translation unit: equal qualifiers, tags
     * by identity, arrays whose lengths agree where both are known, functions
     * with compatible return and unqualified parameter types. An enum is
     * compatible with its underlying integer type.
     */
    default boolean isCompatibleWith(CType other) {
        // Fast path: equal types, including the same tag with the same qualifiers.
        if (equals(other)) {
            return true;
        }
        // Differing top-level qualifiers are never compatible, so const int and int are not.
        // Parameters avoid this rule by comparing unqualified types.
        if (!qualifiers().equals(other.qualifiers())) {
            return false;
        }
        return switch (this) {
            case PointerType p -> other instanceof PointerType q && p.pointee().isCompatibleWith(q.pointee());
            // A length of -1 matches any length, and a variable-length array also has -1. So
            // int[3] is compatible with int[] but not with int[4].
            case ArrayType a -> other instanceof ArrayType b && a.element().isCompatibleWith(b.element())
                    && (a.length() == -1 || b.length() == -1 || a.length() == b.length());
            // No separate rule for an empty parameter list: f() and f(void) both have zero
            // parameters, so they match each other and nothing with parameters.
            case FunctionType f -> other instanceof FunctionType g && f.isVariadic() == g.isVariadic()
                    && f.parameters().size() == g.parameters().size()
                    && f.returnType().isCompatibleWith(g.returnType())
                    && parametersCompatible(f, g);
            // Only a complete enum matches, and only a non-enum integer type. Two distinct enums
            // are never compatible here, even with the same underlying type.
            case EnumType e -> !(other instanceof EnumType) && other.isInteger() && e.isComplete()
                    && e.declaration().underlyingType().isCompatibleWith(other.unqualified());
            // Makes the enum case symmetric. It cannot recurse back here, because the call lands
            // in the enum case whose other side is not an enum. A struct or union that is not
            // equal gives false.
            default -> other instanceof EnumType && other.isCompatibleWith(this);
        };
    }

    private static boolean parametersCompatible(FunctionType f, FunctionType g) {
        for (int i = 0; i < f.parameters().size(); i++) {
            // Top-level qualifiers on parameters are ignored, so f(const int) is compatible with
            // f(int).
            if (!f.parameters().get(i).type().unqualified()
                    .isCompatibleWith(g.parameters().get(i).type().unqualified())) {
                return false;
            }
        }
        return true;
    }

    /** The C spelling, as {@link TypePrinter#spell(CType)} gives it. */
    default String spelling() {
        return TypePrinter.spell(this);
    }
}
