package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** {@code [size]} of an abstract declarator; without an element the span starts at the {@code [}. */
public record ArrayAbstractDeclarator(Span span, @Nullable AbstractDeclarator element, List<TypeQualifier> qualifiers,
        boolean isStatic, @Nullable Expression size, boolean unspecifiedVariableLength,
        List<AttributeSpecifier> attributes) implements AbstractDeclarator {
}
