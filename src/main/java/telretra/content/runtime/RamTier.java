package telretra.content.runtime;

/** The RAM ladder of an automaton's machine. */
public enum RamTier {
    /**
     * Each tier doubles the last: 16384, 32768 and 65536 bytes.
     */
    T1(16 * 1024),
    T2(32 * 1024),
    T3(64 * 1024);

    private final long bytes;

    RamTier(long bytes) {
        this.bytes = bytes;
    }

    public long bytes() {
        return bytes;
    }
}
