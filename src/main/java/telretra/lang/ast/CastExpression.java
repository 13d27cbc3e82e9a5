package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code (type) operand}. */
public record CastExpression(Span span, TypeName typeName, Expression operand) implements Expression {
}
