package telretra.lang.edit;

import telretra.lang.source.LineMap;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;

/** Converts between character offsets and zero-based {@link Position}s. */
final class Positions {

    private Positions() {
        // not constructible
    }

    static Position toPosition(LineMap lines, int offset) {
        int line = lines.lineOf(offset);
        // LineMap counts lines from 1 and Position from 0, so the line is shifted down by one
        // while the column is taken from the same line's start.
        return new Position(line - 1, offset - lines.lineStart(line));
    }

    static Position toPosition(SourceFile file, int offset) {
        return toPosition(file.lineMap(), offset);
    }

    static Range toRange(LineMap lines, int start, int end) {
        return new Range(toPosition(lines, start), toPosition(lines, end));
    }

    static Range toRange(SourceFile file, Span span) {
        return toRange(file.lineMap(), span.start(), span.end());
    }

    /**
     * The offset of {@code position} in {@code text}: a line past the last is the last, a character past a line's
     * end is that line's end.
     */
    static int toOffset(String text, Position position) {
        LineMap lines = LineMap.of(text);
        int last = lines.lineOf(text.length());
        // The sum is formed in long so that a line of Integer.MAX_VALUE cannot overflow before the
        // clamp brings it into 1..last.
        int line = Math.clamp(position.line() + 1L, 1, last);
        int start = lines.lineStart(line);
        int end = text.length();
        if (line < last) {
            // The next line's start, less its break: \n, \r\n or \r.
            end = lines.lineStart(line + 1) - 1;
            // The check end > start keeps end - 1 inside this line. A \n with \r before it is a
            // \r\n break, and the line ends at the \r.
            if (end > start && text.charAt(end) == '\n' && text.charAt(end - 1) == '\r') {
                end--;
            }
        }
        return start + Math.clamp(position.character(), 0, end - start);
    }
}
