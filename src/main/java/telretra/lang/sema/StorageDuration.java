package telretra.lang.sema;

/** How long an object lives (C 6.2.4). */
public enum StorageDuration {
    /** From entry into its block until the block ends: locals and parameters. */
    AUTOMATIC,
    /** The whole run of the program: file-scope and {@code static} objects. */
    STATIC,
    /** The life of its thread ({@code thread_local}). */
    THREAD
}
