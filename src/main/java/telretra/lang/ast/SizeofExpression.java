package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code sizeof expression}. */
public record SizeofExpression(Span span, Expression operand) implements Expression {
}
