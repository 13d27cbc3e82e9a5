package telretra.lang.ast;

import java.util.Optional;

/** {@code =} and the compound assignments, each with the binary operator it applies. */
public enum AssignmentOperator {
    /**
     * Plain assignment applies no operator, so it passes null and binaryOperator() is empty.
     */
    ASSIGN(null),
    /**
     * Each compound form names the BinaryExpression operator it applies: a *= b computes a * b.
     */
    MULTIPLY_ASSIGN(BinaryOperator.MULTIPLY),
    DIVIDE_ASSIGN(BinaryOperator.DIVIDE),
    REMAINDER_ASSIGN(BinaryOperator.REMAINDER),
    ADD_ASSIGN(BinaryOperator.ADD),
    SUBTRACT_ASSIGN(BinaryOperator.SUBTRACT),
    SHIFT_LEFT_ASSIGN(BinaryOperator.SHIFT_LEFT),
    SHIFT_RIGHT_ASSIGN(BinaryOperator.SHIFT_RIGHT),
    BITWISE_AND_ASSIGN(BinaryOperator.BITWISE_AND),
    BITWISE_XOR_ASSIGN(BinaryOperator.BITWISE_XOR),
    BITWISE_OR_ASSIGN(BinaryOperator.BITWISE_OR);

    private final BinaryOperator binaryOperator;

    AssignmentOperator(final BinaryOperator binaryOperator) {
        this.binaryOperator = binaryOperator;
    }

    /** The operator a compound assignment applies; empty for {@link #ASSIGN}. */
    public Optional<BinaryOperator> binaryOperator() {
        return Optional.ofNullable(this.binaryOperator);
    }
}
