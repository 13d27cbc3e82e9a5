package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code target = value} or a compound assignment. */
public record AssignmentExpression(Span span, Expression target, AssignmentOperator operator,
        Expression value) implements Expression {
}
