package telretra.compat.base;

/**
 * Glides an entity toward its last server position over a number of steps.
 */
public interface Glider {
    /**
     * The number of interpolate steps the glide takes.
     */
    void setLength(int ticks);

    /** One step of the glide; does nothing once it has arrived. */
    void interpolate();
}
