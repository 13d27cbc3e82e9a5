package telretra.lang.ir;

import telretra.lang.source.Span;

/**
 * A named slot in a function's frame.
 *
 * @param index        the dense per-function local index
 * @param name         the source name, or a bracketed name for compiler storage
 * @param typeSpelling the C type as written for debuggers
 * @param offset       the byte offset from the frame start
 * @param size         the size in bytes
 * @param alignment    the alignment in bytes
 * @param declaration  the declaration span, or {@link Span#NONE}
 * @param scope        the source range in which the name is visible, or {@link Span#NONE}
 */
public record IrLocal(int index, String name, String typeSpelling, long offset, long size, int alignment,
        Span declaration, Span scope) {
    /**
     * Returns the offset just past the slot.
     *
     * @return {@code offset + size}
     */
    public long end() {
        // Half-open: the slot covers [offset, end()). Two slots overlap only when each starts
        // before the other's end. A zero-size slot ends where it starts.
        return offset + size;
    }
}
