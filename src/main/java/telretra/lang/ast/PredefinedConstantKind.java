package telretra.lang.ast;

/** The keywords that are constants. */
public enum PredefinedConstantKind {
    /**
     * One value per keyword; the constant record holds no token of its own.
     */
    TRUE,
    FALSE,
    NULLPTR
}
