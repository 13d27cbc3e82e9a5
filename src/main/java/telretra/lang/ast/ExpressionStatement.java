package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** {@code expression;}, or {@code ;} alone with no expression. */
public record ExpressionStatement(Span span, List<AttributeSpecifier> attributes,
        @Nullable Expression expression) implements UnlabeledStatement {
}
