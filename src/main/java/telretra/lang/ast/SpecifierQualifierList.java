package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/**
 * The type specifiers, qualifiers and alignment specifiers of a member or type name, and the
 * attributes that follow them.
 */
public record SpecifierQualifierList(Span span, List<DeclarationSpecifier> specifiers,
        List<AttributeSpecifier> attributes) implements AstNode {
}
