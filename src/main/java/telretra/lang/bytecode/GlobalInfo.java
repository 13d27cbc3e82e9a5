package telretra.lang.bytecode;

import telretra.lang.source.Span;

/**
 * An object with static storage, its relocations already written into its bytes.
 *
 * @param name         the symbol name
 * @param size         the size in bytes
 * @param alignment    the alignment in bytes
 * @param initialBytes the leading bytes of the initial image, possibly shorter than {@code size}:
 *                     the rest is zero
 * @param typeSpelling the C type as written, for debuggers
 * @param isConst      whether the object is read-only
 * @param declaration  the declaration span
 */
public record GlobalInfo(String name, int size, int alignment, byte[] initialBytes, String typeSpelling,
        boolean isConst, Span declaration) {
    public GlobalInfo {
        // Cloned here and in initialBytes(), so the stored image cannot change; bytes past its
        // length up to size read as zero.
        initialBytes = initialBytes.clone();
    }

    @Override
    public byte[] initialBytes() {
        return initialBytes.clone();
    }
}
