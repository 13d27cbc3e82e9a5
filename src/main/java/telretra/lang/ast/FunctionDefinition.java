package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A function definition: specifiers, declarator and body. */
public record FunctionDefinition(Span span, List<AttributeSpecifier> attributes, DeclarationSpecifiers specifiers,
        Declarator declarator, CompoundStatement body) implements ExternalDeclaration {
}
