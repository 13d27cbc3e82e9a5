package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** {@code if (condition) then else}. */
public record IfStatement(Span span, List<AttributeSpecifier> attributes, Expression condition, Statement thenBranch,
        @Nullable Statement elseBranch) implements UnlabeledStatement {
}
