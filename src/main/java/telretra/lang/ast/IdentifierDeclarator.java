package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** The name a declarator declares. */
public record IdentifierDeclarator(Span span, Identifier name,
        List<AttributeSpecifier> attributes) implements Declarator {
}
