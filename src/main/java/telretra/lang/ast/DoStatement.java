package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code do body while (condition);}. */
public record DoStatement(Span span, List<AttributeSpecifier> attributes, Statement body,
        Expression condition) implements IterationStatement {
}
