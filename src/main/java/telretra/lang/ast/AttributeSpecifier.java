package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** One {@code [[ ... ]]}. */
public record AttributeSpecifier(Span span, List<Attribute> attributes) implements AstNode {
}
