package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code ( expression )}. */
public record ParenthesizedExpression(Span span, Expression expression) implements Expression {
}
