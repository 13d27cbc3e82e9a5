package telretra.compat.registry;

/** How a custom stat is shown: a plain count, or ticks shown as time. */
public enum StatFormat {
    PLAIN,
    /**
     * The value is a count of ticks, shown as time.
     */
    TIME
}
