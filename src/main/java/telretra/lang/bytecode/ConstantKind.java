package telretra.lang.bytecode;

/** What a read-only constant holds. */
public enum ConstantKind {
    /** The encoded code units of a string literal, terminator included. */
    STRING
}
