package telretra.compat.registry;

/** How an item is built: its stack size (64 is the game's default). */
public record ItemSettings(int stackSize) {
    /**
     * A shorthand for the constructor; size is stored as given.
     */
    public static ItemSettings stacking(int size) {
        return new ItemSettings(size);
    }
}
