package telretra.content.world;

/**
 * A horizontal facing. {@link #value()} is what C programs see ({@code telretra/bot.h}) and what
 * snapshots store: 0 to 3, clockwise from north. It never changes.
 */
public enum Direction {
    /**
     * Declaration order is the stored value. Reordering the constants changes what C programs and
     * snapshots read.
     */
    NORTH,
    EAST,
    SOUTH,
    WEST;

    private static final Direction[] VALUES = values();

    public int value() {
        return ordinal();
    }

    /** @throws IllegalArgumentException outside 0 to 3 */
    public static Direction fromValue(int value) {
        if (value < 0 || value >= VALUES.length) {
            throw new IllegalArgumentException("No direction " + value);
        }
        return VALUES[value];
    }

    /** A quarter turn counter-clockwise. */
    public Direction left() {
        // Adds 3 rather than subtracting 1, so NORTH (0) turns to WEST (3) without a negative
        // index.
        return VALUES[(ordinal() + 3) % 4];
    }

    /** A quarter turn clockwise. */
    public Direction right() {
        return VALUES[(ordinal() + 1) % 4];
    }

    public Direction opposite() {
        return VALUES[(ordinal() + 2) % 4];
    }
}
