package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** The parameters of a function declarator; {@code variadic} when it ends with {@code ...}. */
public record ParameterTypeList(Span span, List<ParameterDeclaration> parameters,
        boolean variadic) implements AstNode {
}
