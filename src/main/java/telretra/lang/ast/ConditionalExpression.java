package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code condition ? then : else}. */
public record ConditionalExpression(Span span, Expression condition, Expression thenExpression,
        Expression elseExpression) implements Expression {
}
