package telretra.lang.ir;

/**
 * A read-only string constant.
 *
 * @param index     the dense module-wide string index
 * @param bytes     the encoded code units, terminator included
 * @param alignment the alignment in bytes, at least 1
 */
public record IrString(int index, byte[] bytes, int alignment) {
    public IrString {
        // Arrays are mutable, so the bytes are cloned on the way in and again on every read.
        bytes = bytes.clone();
    }

    /**
     * Returns a copy of the bytes.
     *
     * @return the encoded bytes
     */
    @Override
    public byte[] bytes() {
        return bytes.clone();
    }

    /**
     * Returns the size in bytes, terminator included.
     *
     * @return the byte count
     */
    public int size() {
        return bytes.length;
    }
}
