package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A declaration with specifiers and zero or more declarators, ended by {@code ;}. */
public record SimpleDeclaration(Span span, List<AttributeSpecifier> attributes, DeclarationSpecifiers specifiers,
        List<InitDeclarator> declarators) implements Declaration {
}
