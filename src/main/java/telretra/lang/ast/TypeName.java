package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** A type name, as in casts, {@code sizeof} and compound literals. */
public record TypeName(Span span, SpecifierQualifierList specifiers,
        @Nullable AbstractDeclarator abstractDeclarator) implements AstNode {
}
