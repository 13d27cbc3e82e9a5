package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code { block-items }}. */
public record CompoundStatement(Span span, List<AttributeSpecifier> attributes,
        List<BlockItem> items) implements UnlabeledStatement {
}
