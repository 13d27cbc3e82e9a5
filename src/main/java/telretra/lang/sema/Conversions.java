package telretra.lang.sema;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.PointerType;
import telretra.lang.types.StructType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;

/** Type questions the analyzers share. */
final class Conversions {

    private Conversions() {
    }

    /** False for a variable-length array or an array of elements without a constant size. */
    static boolean hasConstantSize(CType type) {
        if (type instanceof ArrayType array) {
            // The element is checked too: an array of variable-length arrays has no constant size
            // even if its own length is fixed.
            return !array.isVariableLength() && hasConstantSize(array.element());
        }
        return true;
    }

    /** Whether a variable-length array appears anywhere in the type, through pointers too. */
    static boolean isVariablyModified(CType type) {
        return switch (type) {
            case ArrayType array -> array.isVariableLength() || isVariablyModified(array.element());
            case PointerType pointer -> isVariablyModified(pointer.pointee());
            // Only the return type is checked; parameter types do not make a function type
            // variably modified.
            case FunctionType function -> isVariablyModified(function.returnType());
            default -> false;
        };
    }

    /** The tag of a struct or union type, whatever its qualifiers; null for any other type. */
    static @Nullable TagDeclaration recordTag(CType type) {
        // Qualifiers are dropped before matching, so `const struct S` still yields the tag of S.
        return switch (type.unqualified()) {
            case StructType struct -> struct.declaration();
            case UnionType union -> union.declaration();
            default -> null;
        };
    }

    /**
     * The lvalue conversion: qualifiers dropped, an array becomes a pointer to its element and a
     * function a pointer to the function.
     */
    static CType valueType(CType type) {
        // Arrays and functions are matched before qualifiers are dropped. The element keeps its
        // qualifiers: `const int[3]` becomes `const int *`.
        return switch (type) {
            case ArrayType array -> PointerType.to(array.element());
            case FunctionType function -> PointerType.to(function);
            default -> type.unqualified();
        };
    }
}
