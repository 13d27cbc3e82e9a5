package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code name:}. */
public record IdentifierLabel(Span span, List<AttributeSpecifier> attributes, Identifier name) implements Label {
}
