package telretra.lang.edit;

import java.util.Arrays;

/**
 * The comments of a text, in order: {@code //} comments end before their line break (a backslash-newline splice
 * carries them on), {@code /* *}{@code /} comments after their closing {@code *}{@code /}, or at the end of the text
 * when unclosed. Comment markers inside string and character literals start nothing.
 */
public final class Comments {

    private final int[] starts;
    private final int[] ends;
    /** Whether the comment runs on to its end offset: a line comment, or an unclosed block comment. */
    private final boolean[] open;

    private Comments(int[] starts, int[] ends, boolean[] open) {
        this.starts = starts;
        this.ends = ends;
        this.open = open;
    }

    public static Comments scan(String text) {
        // The arrays start at 8 and double when full, then are trimmed at the end.
        int[] starts = new int[8];
        int[] ends = new int[8];
        boolean[] open = new boolean[8];
        int count = 0;
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            int start = i;
            // A line comment is checked first; at any one offset only one of the two markers can
            // match.
            boolean line = text.startsWith("//", i);
            if (line || text.startsWith("/*", i)) {
                boolean unclosed = line;
                if (line) {
                    // A line comment ends before its break, and a backslash-newline splice carries
                    // it onto the next line.
                    i = lineEnd(text, i + 2);
                } else {
                    int close = text.indexOf("*/", i + 2);
                    unclosed = close < 0;
                    // An unclosed block comment runs to the end of the text and is marked open.
                    i = unclosed ? n : close + 2;
                }
                if (count == starts.length) {
                    starts = Arrays.copyOf(starts, count * 2);
                    ends = Arrays.copyOf(ends, count * 2);
                    open = Arrays.copyOf(open, count * 2);
                }
                starts[count] = start;
                ends[count] = i;
                // A line comment is always open, so a cursor at its break is still inside it.
                open[count++] = unclosed;
            } else if (c == '"' || c == '\'') {
                i = literalEnd(text, i);
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
                // A pp-number: its digit separators are not character literals.
                i++;
                while (i < n && (isWordPart(text.charAt(i)) || text.charAt(i) == '.'
                        || text.charAt(i) == '\'' && i + 1 < n && isWordPart(text.charAt(i + 1)))) {
                    i++;
                }
            } else if (isWordPart(c)) {
                // Words are skipped whole, so a digit inside a name such as x1 does not start a
                // pp-number.
                while (i < n && isWordPart(text.charAt(i))) {
                    i++;
                }
            } else {
                i++;
            }
        }
        return new Comments(Arrays.copyOf(starts, count), Arrays.copyOf(ends, count), Arrays.copyOf(open, count));
    }

    public int size() {
        // Matches the number of comments found, since the arrays were trimmed to it.
        return starts.length;
    }

    public int start(int i) {
        return starts[i];
    }

    /** The offset just past comment {@code i}. */
    public int end(int i) {
        return ends[i];
    }

    /**
     * Whether a cursor at {@code offset} is inside a comment: after its first character and before its end, or at
     * the end of a comment that runs on there (a line comment, an unclosed block comment).
     */
    public boolean contains(int offset) {
        // The last comment starting before the offset is the only candidate: comments do not overlap.
        int found = Arrays.binarySearch(starts, offset);
        // An exact hit means a comment starts at offset, and a cursor at its first character is
        // outside it, so the one before is taken. Otherwise this is the last start below offset.
        // For example, starts [5, 20] and offset 12 give i = 0, and offset 20 also gives i = 0.
        int i = found >= 0 ? found - 1 : -found - 2;
        return i >= 0 && (offset < ends[i] || offset == ends[i] && open[i]);
    }

    /** The offset of the line break ending the line at {@code from}, across backslash-newline splices. */
    private static int lineEnd(String text, int from) {
        int i = from;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                return i;
            }
            if (c == '\\' && i + 1 < text.length() && (text.charAt(i + 1) == '\n' || text.charAt(i + 1) == '\r')) {
                // The backslash and its break are skipped, with \r\n taken as one break.
                i += text.startsWith("\r\n", i + 1) ? 3 : 2;
            } else {
                i++;
            }
        }
        return i;
    }

    /** The offset past the literal opening at {@code from}; an unclosed literal ends at its line break. */
    private static int literalEnd(String text, int from) {
        char quote = text.charAt(from);
        int i = from + 1;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == quote) {
                return i + 1;
            }
            // An unclosed literal stops at its line, so it cannot hide comments on later lines.
            if (c == '\n' || c == '\r') {
                return i;
            }
            // A backslash skips the next character, so an escaped quote does not close the
            // literal. A step past the end leaves the loop and returns the text's length.
            i += c == '\\' ? 2 : 1;
        }
        return text.length();
    }

    private static boolean isWordPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
