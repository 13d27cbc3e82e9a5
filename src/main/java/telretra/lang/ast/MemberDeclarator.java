package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** One member declarator: a declarator, a bit-field width, or both. */
public record MemberDeclarator(Span span, @Nullable Declarator declarator,
        @Nullable Expression bitFieldWidth) implements AstNode {
}
