package telretra.compat.registry;

/** A block's map colour, named as the game's. */
public enum Tint {
    /**
     * Each constant bears the name of the game's map colour it stands for.
     */
    METAL,
    WOOD,
    DIAMOND,
    COLOR_GREEN,
    COLOR_ORANGE,
    COLOR_BLACK
}
