package telretra.lang.ast;

/** The two record keywords. */
public enum StructOrUnion {
    /**
     * Tells a StructOrUnionSpecifier which of the two keywords opened it.
     */
    STRUCT,
    UNION
}
