package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** {@code for (init; condition; step) body}; at most one of the two init forms is set. */
public record ForStatement(Span span, List<AttributeSpecifier> attributes, @Nullable Declaration initDeclaration,
        @Nullable Expression initExpression, @Nullable Expression condition, @Nullable Expression step,
        Statement body) implements IterationStatement {
}
