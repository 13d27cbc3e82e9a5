package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code goto label;}. */
public record GotoStatement(Span span, List<AttributeSpecifier> attributes,
        Identifier label) implements UnlabeledStatement {
}
