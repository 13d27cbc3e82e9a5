package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code object.member} or {@code object->member}. */
public record MemberExpression(Span span, Expression object, MemberAccessOperator operator,
        Identifier member) implements Expression {
}
