package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code array[index]}. */
public record SubscriptExpression(Span span, Expression array, Expression index) implements Expression {
}
