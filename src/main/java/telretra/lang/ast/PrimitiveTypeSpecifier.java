package telretra.lang.ast;

import telretra.lang.source.Span;

/** One primitive type keyword; {@code long long} is two of them. */
public record PrimitiveTypeSpecifier(Span span, PrimitiveTypeKeyword keyword) implements TypeSpecifier {
}
