package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code callee(arguments)}; the span ends at the {@code )}. */
public record CallExpression(Span span, Expression callee, List<Expression> arguments) implements Expression {
}
