package telretra.lang.ir;

/**
 * The executable image linkage role of a function or global when units are linked.
 */
public enum IrLinkage {
    /** Internal to its unit; renamed {@code name.2}, {@code name.3}... on a clash. */
    NONE,
    /** Visible to every unit and merged by name. */
    EXTERNAL
}
