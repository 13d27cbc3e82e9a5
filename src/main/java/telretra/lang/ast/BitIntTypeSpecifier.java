package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code _BitInt(width)}. */
public record BitIntTypeSpecifier(Span span, Expression width) implements TypeSpecifier {
}
