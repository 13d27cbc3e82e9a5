package telretra.compat.canvas;

/**
 * The keyboard move that brought focus: Tab gives NEXT, or PREVIOUS with shift; an arrow gives its
 * direction.
 */
public enum FocusMove {
    /**
     * NEXT and PREVIOUS come from Tab; the rest come from the arrow keys.
     */
    NEXT,
    PREVIOUS,
    LEFT,
    RIGHT,
    UP,
    DOWN
}
