package telretra.lang.sema;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.CType;

/**
 * What the analysis found about one expression: its own type (qualified; arrays and functions not
 * decayed), what it designates, whether it is a bit-field, and its constant value after the value
 * conversion, when it folds.
 */
record ExpressionInfo(CType type, ValueCategory category, boolean isBitField, @Nullable ConstantValue constant) {

    /**
     * A computed value: not an lvalue and not a bit-field; constant is null when it does not fold.
     */
    static ExpressionInfo rvalue(CType type, @Nullable ConstantValue constant) {
        return new ExpressionInfo(type, ValueCategory.RVALUE, false, constant);
    }

    boolean isLvalue() {
        return category == ValueCategory.LVALUE;
    }
}
