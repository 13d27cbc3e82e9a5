package telretra.lang.bytecode;

/**
 * Read-only data placed in the static area before the globals.
 *
 * @param bytes     the data
 * @param alignment the alignment in bytes, at least 1
 * @param kind      what the data holds
 */
public record ConstantEntry(byte[] bytes, int alignment, ConstantKind kind) {
    public ConstantEntry {
        // Cloned here and in bytes(), so neither the builder nor a reader can change the stored
        // data.
        bytes = bytes.clone();
    }

    @Override
    public byte[] bytes() {
        return bytes.clone();
    }
}
