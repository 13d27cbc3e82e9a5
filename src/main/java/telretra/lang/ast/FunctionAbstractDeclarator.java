package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** {@code (parameters)} of an abstract declarator. */
public record FunctionAbstractDeclarator(Span span, @Nullable AbstractDeclarator inner,
        @Nullable ParameterTypeList parameters, List<AttributeSpecifier> attributes) implements AbstractDeclarator {
}
