package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code sizeof(type)}. */
public record SizeofTypeExpression(Span span, TypeName typeName) implements Expression {
}
