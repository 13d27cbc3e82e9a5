package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code ++operand} or {@code --operand}. */
public record PrefixIncrementExpression(Span span, IncrementOperator operator,
        Expression operand) implements Expression {
}
