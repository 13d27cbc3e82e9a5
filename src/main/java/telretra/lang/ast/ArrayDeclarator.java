package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** {@code element[size]}, wrapping the declarator written before the {@code [}. */
public record ArrayDeclarator(Span span, Declarator element, List<TypeQualifier> qualifiers, boolean isStatic,
        @Nullable Expression size, boolean unspecifiedVariableLength,
        List<AttributeSpecifier> attributes) implements Declarator {
}
