package telretra.lang.sema;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.Expression;
import telretra.lang.lex.StringLiteral;

/** What one {@link InitialWrite} stores. */
public sealed interface InitialValue {

    /** The value of an expression, converted to the written type; {@code constant} when it folds. */
    record ExpressionValue(Expression expression, @Nullable ConstantValue constant) implements InitialValue {
    }

    /** The first {@code copiedUnits} code units of a string literal, into a character array. */
    record StringValue(StringLiteral literal, long copiedUnits) implements InitialValue {
    }
}
