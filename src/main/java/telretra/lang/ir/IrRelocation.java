package telretra.lang.ir;

/**
 * An address to be written as 8 little-endian bytes into a global's initial image once static
 * addresses are known.
 *
 * @param offset the byte offset in the global
 * @param kind   what {@code index} names
 * @param index  the global, string or function index
 * @param addend the byte displacement added to the target's address
 */
public record IrRelocation(long offset, Kind kind, int index, long addend) {
    /** What a relocation points at. */
    public enum Kind {
        /**
         * The kind picks which module list index refers to: globals, strings or functions.
         */
        GLOBAL, STRING, FUNCTION
    }
}
