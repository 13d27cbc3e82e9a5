package telretra.lang.source;

import java.util.Arrays;
import java.util.Objects;

/// Maps character offsets of one text to lines and back. Lines are counted from one; a line
/// ends at `\n`, at `\r\n` (one break) or at a lone `\r`.
public final class LineMap {

    /// The offset of the first character of each line, in order.
    private final int[] starts;
    private final int length;

    private LineMap(int[] starts, int length) {
        this.starts = starts;
        this.length = length;
    }

    public static LineMap of(String text) {
        // Starts with room for 16 lines and doubles when full. starts[0] stays 0 from array
        // initialisation, because line one begins at offset 0.
        int[] starts = new int[16];
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The \r of a \r\n pair is not a break of its own: the \n after it is.
            if (c == '\n' || c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n')) {
                if (count == starts.length) {
                    starts = Arrays.copyOf(starts, count * 2);
                }
                // The next line begins just after the break, so a text ending in "\n" has a last,
                // empty line that starts at the text's length.
                starts[count++] = i + 1;
            }
        }
        // Trimmed to the lines found. An empty text has one line, starting at 0.
        return new LineMap(Arrays.copyOf(starts, count), text.length());
    }

    /// The line holding `offset`; the text's length is a valid offset (a cursor at the end).
    public int lineOf(int offset) {
        // Accepts offsets from 0 to length inclusive and throws IndexOutOfBoundsException for
        // anything else.
        Objects.checkIndex(offset, length + 1);
        int found = Arrays.binarySearch(starts, offset);
        // Not a line start: binarySearch gives -(insertion point) - 1, and the line is the one
        // before the insertion point.
        return found >= 0 ? found + 1 : -found - 1;
    }

    /// The offset of the first character of `line`.
    public int lineStart(int line) {
        // A line outside 1 to the line count throws ArrayIndexOutOfBoundsException.
        return starts[line - 1];
    }

    public LineColumn positionOf(int offset) {
        int line = lineOf(offset);
        return new LineColumn(line, offset - lineStart(line) + 1);
    }
}
