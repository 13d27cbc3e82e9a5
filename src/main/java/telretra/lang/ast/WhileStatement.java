package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code while (condition) body}. */
public record WhileStatement(Span span, List<AttributeSpecifier> attributes, Expression condition,
        Statement body) implements IterationStatement {
}
