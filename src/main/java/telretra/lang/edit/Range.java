package telretra.lang.edit;

/**
 * A stretch of text from {@code start} up to, not including, {@code end}.
 */
public record Range(Position start, Position end) {

    /** An empty range at {@code position}. */
    public static Range at(Position position) {
        // The start and end are the same position, so the range covers no text.
        return new Range(position, position);
    }
}
