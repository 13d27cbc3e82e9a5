package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code continue;}. */
public record ContinueStatement(Span span, List<AttributeSpecifier> attributes) implements UnlabeledStatement {
}
