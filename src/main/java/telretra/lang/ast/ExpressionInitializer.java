package telretra.lang.ast;

import telretra.lang.source.Span;

/** An initializer that is one assignment expression. */
public record ExpressionInitializer(Span span, Expression expression) implements Initializer {
}
