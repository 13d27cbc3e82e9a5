package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code operand++} or {@code operand--}. */
public record PostfixIncrementExpression(Span span, Expression operand,
        IncrementOperator operator) implements Expression {
}
