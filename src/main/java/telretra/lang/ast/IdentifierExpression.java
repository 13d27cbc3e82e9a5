package telretra.lang.ast;

import telretra.lang.source.Span;

/** A name used as an expression. */
public record IdentifierExpression(Span span, String name) implements Expression {
}
