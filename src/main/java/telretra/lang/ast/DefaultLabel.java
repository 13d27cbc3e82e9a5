package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code default:}. */
public record DefaultLabel(Span span, List<AttributeSpecifier> attributes) implements Label {
}
