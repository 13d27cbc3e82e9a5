package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code left, right}. */
public record CommaExpression(Span span, Expression left, Expression right) implements Expression {
}
