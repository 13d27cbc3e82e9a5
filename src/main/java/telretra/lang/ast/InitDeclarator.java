package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** One declarator of a declaration with its optional initializer. */
public record InitDeclarator(Span span, Declarator declarator, @Nullable Initializer initializer) implements AstNode {
}
