package telretra.lang.ast;

/** {@code .} and {@code ->}. */
public enum MemberAccessOperator {
    /**
     * The member record keeps which operator was written, as one of these.
     */
    DOT,
    ARROW
}
