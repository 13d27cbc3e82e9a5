package telretra.lang.ir;

import java.util.List;

import telretra.lang.source.Span;

/**
 * An object with static storage.
 *
 * @param index        the dense module-wide global index
 * @param name         the symbol name
 * @param typeSpelling the C type as written for debuggers
 * @param size         the size in bytes
 * @param alignment    the alignment in bytes
 * @param initialBytes the leading bytes of the initial image, the rest zero; empty when the
 *                     whole object starts zero-filled (and for an import)
 * @param relocations  the addresses written into the image at emission
 * @param isConst      whether the object is read-only
 * @param declaration  the declaration span
 * @param linkage      the linkage role
 * @param isImport     whether this only declares an object another unit defines
 */
public record IrGlobal(int index, String name, String typeSpelling, long size, int alignment, byte[] initialBytes,
        List<IrRelocation> relocations, boolean isConst, Span declaration, IrLinkage linkage, boolean isImport) {
    public IrGlobal {
        // The array is cloned both in and out, so neither the caller's array nor a returned copy
        // shares the record's image.
        initialBytes = initialBytes.clone();
        relocations = List.copyOf(relocations);
    }

    /**
     * Returns a copy of the initial bytes, which the caller may change.
     *
     * @return the initial image's leading bytes
     */
    @Override
    public byte[] initialBytes() {
        return initialBytes.clone();
    }

    /**
     * Returns whether the object has explicit initial bytes rather than starting zero-filled.
     *
     * @return whether the initial image is non-empty
     */
    public boolean isInitialised() {
        // Only the length is tested, never the values of the bytes.
        return initialBytes.length > 0;
    }
}
