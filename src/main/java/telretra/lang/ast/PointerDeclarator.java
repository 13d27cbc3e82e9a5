package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** One {@code *} with its qualifiers, wrapping the declarator written after it. The span starts at the {@code *}. */
public record PointerDeclarator(Span span, List<AttributeSpecifier> attributes, List<TypeQualifier> qualifiers,
        Declarator inner) implements Declarator {
}
