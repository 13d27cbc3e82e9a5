package telretra.lang.sema;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.CType;

/// An address constant.
///
/// Address constants denote a target known to the translation unit at
/// compile time plus a constant number of displacement bytes.
public record AddressValue(
    Kind kind,
    @Nullable Symbol symbol,
    int stringConstantIndex,
    long offset,
    CType type) implements ConstantValue {

    /// The target category of an address constant.
    public enum Kind {

        /// An object with static storage, also including file-scope
        /// compound literals.
        GLOBAL,

        /// A string literal.
        STRING_CONSTANT,

        /// A function designator.
        FUNCTION
    }

    /**
     * A string constant target carries an index and no symbol; any other kind carries a symbol and
     * a negative index. Both mismatches are rejected here.
     */
    public AddressValue {
        boolean needsSymbol = kind != Kind.STRING_CONSTANT;
        // For example, kind GLOBAL with index 0 fails, as does STRING_CONSTANT with index -1 or a
        // non-null symbol.
        if (needsSymbol == (symbol == null) || needsSymbol == stringConstantIndex >= 0) {
            throw new IllegalArgumentException(
                    "Address target does not match its kind " + kind);
        }

        if (kind == Kind.FUNCTION && !(symbol instanceof FunctionSymbol)) {
            throw new IllegalArgumentException(
                    "A function address needs a function symbol");
        }

        if (kind == Kind.GLOBAL && !(symbol instanceof VariableSymbol)) {
            throw new IllegalArgumentException(
                    "An object address needs a variable symbol");
        }
    }

    /// An address to `symbol`, advanced by `offset`.
    public static AddressValue ofObject(
            VariableSymbol symbol, long offset, CType type) {
        return new AddressValue(
                Kind.GLOBAL, symbol, -1, offset, type);
    }

    /// The address of function `symbol`.
    public static AddressValue ofFunction(FunctionSymbol symbol, CType type) {
        return new AddressValue(
                Kind.FUNCTION, symbol, -1, 0, type);
    }

    /// An address to string constant `index`, advanced by `offset`.
    public static AddressValue ofString(
            int index, long offset, CType type) {
        return new AddressValue(
                Kind.STRING_CONSTANT, null, index, offset, type);
    }

    /// The same target with `delta` added to its displacement.
    public AddressValue plus(long delta, CType result) {
        // The displacement is a plain long sum with no overflow check.
        return new AddressValue(
                kind, symbol, stringConstantIndex, offset + delta, result);
    }

    /// The same target with a different type (cast to another pointer).
    public AddressValue withType(CType newType) {
        return new AddressValue(
                kind, symbol, stringConstantIndex, offset, newType);
    }

    @Override
    public boolean isZero() {
        // An address constant is never treated as zero, unlike a null pointer value.
        return false;
    }

    @Override
    public String spelling() {
        String base = switch (kind) {
            // A symbol with an empty name is spelled as a compound literal.
            case GLOBAL, FUNCTION -> "&" +
                    (symbol == null || symbol.name().isEmpty()
                            ? "<compound literal>"
                            : symbol.name());
            case STRING_CONSTANT -> "&string#" + stringConstantIndex;
        };

        // For example, a global named x at offset 8 spells "&x+8"; offset 0 adds nothing.
        return offset == 0 ? base : base + "+" + offset;
    }
}
