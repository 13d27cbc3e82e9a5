package telretra.lang.source;

/// A half-open range `[start, end)` of characters in one source file.
///
/// @param sourceId the id the {@link SourceManager} gave the file, or `-1` for {@link #NONE}
/// @param start    the offset of the first character
/// @param end      the offset just past the last character; equal to `start` for an empty span
public record Span(int sourceId, int start, int end) {

    /// The span of what has no place in any source.
    public static final Span NONE = new Span(-1, 0, 0);

    public Span {
        // NONE is the one triple with a negative source id, so it survives being written and
        // read back through this constructor.
        boolean none = sourceId == -1 && start == 0 && end == 0;
        // Apart from NONE, the source id and start must be non-negative and end must not precede
        // start. An empty span, where start equals end, is allowed.
        if (!none && (sourceId < 0 || start < 0 || end < start)) {
            throw new IllegalArgumentException("Invalid span " + sourceId + ":" + start + "-" + end);
        }
    }

    /// Whether this is {@link #NONE}.
    public boolean isNone() {
        // Testing only the source id is enough, because the constructor admits a negative id only
        // for the NONE triple.
        return sourceId < 0;
    }

    /// The number of characters covered.
    public int length() {
        // Zero for NONE and for empty spans.
        return end - start;
    }

    @Override
    public String toString() {
        return isNone() ? "none" : sourceId + ":" + start + "-" + end;
    }
}
