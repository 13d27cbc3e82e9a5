package telretra.compat.canvas;

/** A toast's content, drawn in toast-local coordinates (160 by 32). */
public interface ToastView {
    /** How long the toast shows, before the player's notification time multiplier. */
    long displayMillis();

    /**
     * Draws only within the 160 by 32 toast area.
     */
    void render(Canvas canvas);
}
