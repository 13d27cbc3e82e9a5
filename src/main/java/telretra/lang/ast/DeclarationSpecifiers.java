package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** The specifiers of a declaration and the attributes that follow them. */
public record DeclarationSpecifiers(Span span, List<DeclarationSpecifier> specifiers,
        List<AttributeSpecifier> attributes) implements AstNode {
}
