package telretra.lang.edit;

/** What a completion entry inserts. */
public enum CompletionKind {
    /**
     * Each constant names what kind of thing the entry inserts when chosen.
     */
    MACRO,
    MEMBER,
    LIBRARY_FUNCTION,
    KEYWORD,
    HEADER,
    PARAMETER,
    VARIABLE,
    FUNCTION,
    TYPEDEF,
    ENUM_CONSTANT,
    /** A statement template from {@link Snippets}. */
    SNIPPET,
    /** The summary row counting the entries the profile locks. */
    LOCKED_SUMMARY
}
