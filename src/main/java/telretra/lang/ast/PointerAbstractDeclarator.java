package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** One {@code *} of an abstract declarator. The span starts at the {@code *}. */
public record PointerAbstractDeclarator(Span span, List<AttributeSpecifier> attributes,
        List<TypeQualifier> qualifiers, @Nullable AbstractDeclarator inner) implements AbstractDeclarator {
}
