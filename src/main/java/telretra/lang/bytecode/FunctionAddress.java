package telretra.lang.bytecode;

/**
 * The encoding of function pointers: a tag far above any data address, plus the function index,
 * so a function pointer never equals a data address or null.
 */
public final class FunctionAddress {
    private static final long TAG = 0x7F00_0000_0000_0000L;

    private FunctionAddress() {}

    /** The pointer value of the function with index {@code functionIndex}. */
    public static long of(int functionIndex) {
        // E.g. of(5) is 0x7F00_0000_0000_0005 and indexOf gives back 5. A negative index
        // sign-extends and sets every high bit, so isFunction rejects it.
        return TAG | functionIndex;
    }

    /** Whether {@code value} is a function pointer made by {@link #of}. */
    public static boolean isFunction(long value) {
        // Clearing the low 31 bits must leave exactly the tag.
        return (value & ~0x7FFF_FFFFL) == TAG;
    }

    /** The function index of a pointer for which {@link #isFunction} holds. */
    public static int indexOf(long value) {
        return (int) (value & 0x7FFF_FFFFL);
    }
}
