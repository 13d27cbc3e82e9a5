package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code alignof(type)}. */
public record AlignofExpression(Span span, TypeName typeName) implements Expression {
}
