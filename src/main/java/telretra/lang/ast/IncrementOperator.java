package telretra.lang.ast;

/** {@code ++} and {@code --}. */
public enum IncrementOperator {
    /**
     * One pair of values serves both the prefix and the postfix records.
     */
    INCREMENT,
    DECREMENT
}
