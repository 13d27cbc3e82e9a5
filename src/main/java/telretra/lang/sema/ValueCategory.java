package telretra.lang.sema;

/** What an expression designates (C 6.3.2.1). */
public enum ValueCategory {
    /** An object: it has an address and, unless const, can be assigned. */
    LVALUE,
    /** A value only. */
    RVALUE,
    /** A function; it converts to a pointer to that function. */
    FUNCTION_DESIGNATOR
}
