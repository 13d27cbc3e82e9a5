package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** One enumerator with its optional value. */
public record Enumerator(Span span, Identifier name, List<AttributeSpecifier> attributes,
        @Nullable Expression value) implements AstNode {
}
