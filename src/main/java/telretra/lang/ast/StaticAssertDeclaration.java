package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** {@code static_assert(condition, message);}, at file, block or member scope. */
public record StaticAssertDeclaration(Span span, Expression condition,
        @Nullable StringLiteral message) implements Declaration, MemberDeclaration {
}
