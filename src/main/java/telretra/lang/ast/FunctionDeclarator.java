package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** {@code inner(parameters)}; no parameter list when the parentheses are empty. */
public record FunctionDeclarator(Span span, Declarator inner, @Nullable ParameterTypeList parameters,
        List<AttributeSpecifier> attributes) implements Declarator {
}
