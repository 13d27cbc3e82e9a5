/*
 * Spells a type by building its declarator from the inside out. Pointer, array and function cases
 * each wrap the declarator formed so far, then recurse into the pointee, element or return type. A
 * base type ends the recursion by placing its qualifiers and base name to the left of the finished
 * declarator. Parameter types are spelled on their own with an empty declarator.
 */
package telretra.lang.types;

import java.util.stream.Collectors;

/**
 * Spells {@link CType}s in C-like notation, e.g.
 * {@code char *const (*)(double, ...)}.
 */
public final class TypePrinter {
    private TypePrinter() {
    }

    /** Spells a complete type. */
    public static String spell(CType type) {
        return spell(type, "");
    }

    /**
     * Spells a declaration of {@code name} at {@code type}, in C declarator
     * order: an array of 3 pointers to int named {@code p} yields
     * {@code int *p[3]}.
     */
    public static String spellDeclaration(CType type, String name) {
        return spell(type, name);
    }

    /** Wrap {@code inner} (an already-formed declarator) with {@code type}. */
    private static String spell(CType type, String inner) {
        return switch (type) {
            case PointerType pointer -> {
                String quals = pointer.qualifiers().spelling();
                // Pointer qualifiers follow the star, with a space only when both qualifiers and
                // an inner declarator exist, giving "*const p" but "*p".
                String decl = "*" + quals;
                if (!inner.isEmpty()) {
                    decl += (quals.isEmpty() ? "" : " ") + inner;
                }
                // Brackets and parameter lists bind tighter than the star, so a pointer to an
                // array of 3 int must become "int (*)[3]", not "int *[3]", which is an array of
                // pointers.
                if (pointer.pointee().isArray() || pointer.pointee().isFunction()) {
                    decl = "(" + decl + ")";
                }
                yield spell(pointer.pointee(), decl);
            }
            case ArrayType array -> {
                // A variable-length array prints as "[*]" and a length of -1 as "[]", so neither
                // prints a numeric length.
                String length = array.isVariableLength()
                        ? "*"
                        : array.length() == -1 ? "" : Long.toString(array.length());
                yield spell(array.element(), inner + "[" + length + "]");
            }
            case FunctionType function -> {
                String parameters = function.parameters().stream()
                        .map(p -> spell(p.type()))
                        .collect(Collectors.joining(", "));
                if (function.isVariadic()) {
                    parameters = parameters.isEmpty() ? "..." : parameters + ", ...";
                }
                // An empty, non-variadic parameter list is written "(void)"; a variadic one with
                // no other parameters becomes "(...)".
                if (parameters.isEmpty()) {
                    parameters = "void";
                }
                yield spell(function.returnType(), inner + "(" + parameters + ")");
            }
            default -> {
                String left = baseSpelling(type);
                String quals = type.qualifiers().spelling();
                if (!quals.isEmpty()) {
                    left = quals + " " + left;
                }
                yield inner.isEmpty() ? left : left + " " + inner;
            }
        };
    }

    private static String baseSpelling(CType type) {
        return switch (type) {
            case VoidType ignored -> "void";
            case IntegerType integer -> integer.kind().spelling();
            case BitIntType bitInt ->
                    (bitInt.isSigned() ? "" : "unsigned ") + "_BitInt(" + bitInt.width() + ")";
            case FloatingType floating -> floating.kind().spelling();
            case NullptrType ignored -> "nullptr_t";
            case StructType record -> tagSpelling(record.declaration());
            case UnionType record -> tagSpelling(record.declaration());
            case EnumType enumType -> tagSpelling(enumType.declaration());
            // Pointer, array and function types are caught by the outer switch before this method
            // is reached.
            case PointerType ignored ->
                    throw new IllegalStateException("handled by the caller");
            case ArrayType ignored ->
                    throw new IllegalStateException("handled by the caller");
            case FunctionType ignored ->
                    throw new IllegalStateException("handled by the caller");
        };
    }

    private static String tagSpelling(TagDeclaration decl) {
        // A tag without a name prints as "<anonymous>", e.g. "struct <anonymous>".
        return decl.kind().keyword() + " "
               + decl.name().orElse("<anonymous>");
    }

}
