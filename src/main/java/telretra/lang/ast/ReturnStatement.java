package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** {@code return value;}. */
public record ReturnStatement(Span span, List<AttributeSpecifier> attributes,
        @Nullable Expression value) implements UnlabeledStatement {
}
