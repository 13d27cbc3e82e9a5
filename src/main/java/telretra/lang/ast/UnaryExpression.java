package telretra.lang.ast;

import telretra.lang.source.Span;

/** A prefix operator other than increment and decrement. */
public record UnaryExpression(Span span, UnaryOperator operator, Expression operand) implements Expression {
}
