package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** An attribute declaration {@code [[...]];}. */
public record AttributeDeclaration(Span span, List<AttributeSpecifier> attributes) implements Declaration {
}
