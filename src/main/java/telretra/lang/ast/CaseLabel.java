package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code case value:}. */
public record CaseLabel(Span span, List<AttributeSpecifier> attributes, Expression value) implements Label {
}
