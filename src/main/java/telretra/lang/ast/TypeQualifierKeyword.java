package telretra.lang.ast;

/** The keywords of {@link TypeQualifier}. */
public enum TypeQualifierKeyword {
    CONST,
    VOLATILE,
    RESTRICT,
    ATOMIC
}
