package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code break;}. */
public record BreakStatement(Span span, List<AttributeSpecifier> attributes) implements UnlabeledStatement {
}
