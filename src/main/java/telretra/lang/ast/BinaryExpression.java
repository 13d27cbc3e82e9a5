package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code left op right}. */
public record BinaryExpression(Span span, Expression left, BinaryOperator operator,
        Expression right) implements Expression {
}
