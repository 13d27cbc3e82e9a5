package telretra.lang.ast;

/** The operators of {@link UnaryExpression}. */
public enum UnaryOperator {
    /**
     * Increment and decrement are left out because they have records of their own.
     */
    ADDRESS_OF,
    DEREFERENCE,
    PLUS,
    MINUS,
    BITWISE_NOT,
    LOGICAL_NOT
}
