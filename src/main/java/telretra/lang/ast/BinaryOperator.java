/*
 * The operators a BinaryExpression carries; AssignmentOperator also maps each compound assignment
 * onto one of these.
 */
package telretra.lang.ast;

/** The operators of {@link BinaryExpression}. */
public enum BinaryOperator {
    MULTIPLY,
    DIVIDE,
    REMAINDER,
    ADD,
    SUBTRACT,
    SHIFT_LEFT,
    SHIFT_RIGHT,
    LESS,
    GREATER,
    LESS_EQUAL,
    GREATER_EQUAL,
    EQUAL,
    NOT_EQUAL,
    BITWISE_AND,
    BITWISE_XOR,
    BITWISE_OR,
    LOGICAL_AND,
    LOGICAL_OR
}
