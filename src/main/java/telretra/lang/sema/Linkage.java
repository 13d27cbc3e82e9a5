package telretra.lang.sema;

/** The linkage of an identifier (C 6.2.2): whether other declarations can name the same entity. */
public enum Linkage {
    /** Only this declaration names it: locals, parameters, typedefs, enumerators, labels. */
    NONE,
    /** Declarations in the same translation unit ({@code static} at file scope). */
    INTERNAL,
    /** Declarations in every translation unit of the program. */
    EXTERNAL
}
