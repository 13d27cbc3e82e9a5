package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** One parameter: specifiers and a declarator, an abstract declarator, or neither. */
public record ParameterDeclaration(Span span, List<AttributeSpecifier> attributes, DeclarationSpecifiers specifiers,
        @Nullable Declarator declarator, @Nullable AbstractDeclarator abstractDeclarator) implements AstNode {
}
