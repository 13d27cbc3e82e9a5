package telretra.compat.data;

/**
 * A buffer whose input reads what its output has written up to that call.
 */
public interface DataTree {
    DataOut out();

    /**
     * Reads the writes made through out up to this call.
     */
    DataIn in();
}
