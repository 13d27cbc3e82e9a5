package telretra.lang.edit;

/** What a hovered or outlined name is; tag kinds read as {@code struct}, {@code union} and {@code enum} when lower-cased. */
public enum SymbolKind {
    PARAMETER,
    VARIABLE,
    FUNCTION,
    /** A function declared outside the player's files, by a bundled header. */
    LIBRARY_FUNCTION,
    TYPEDEF,
    ENUM_CONSTANT,
    LABEL,
    /**
     * Renaming STRUCT, UNION or ENUM changes the keyword that its lower-cased name gives.
     */
    STRUCT,
    UNION,
    ENUM,
    MEMBER
}
