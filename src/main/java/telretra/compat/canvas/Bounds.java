package telretra.compat.canvas;

/** A rectangle in GUI units. */
public record Bounds(int x, int y, int width, int height) {
    /** Half-open: the right and bottom edges lie outside. */
    public boolean contains(double px, double py) {
        // A zero or negative width or height contains no point.
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
