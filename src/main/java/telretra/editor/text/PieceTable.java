package telretra.editor.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The editor's text buffer: the original text and an append-only buffer of inserted text, read
 * through a list of pieces, with the start of every line kept up to date by each edit. Lines are
 * zero-based and end at {@code '\n'}.
 */
public final class PieceTable {

  /** A run of {@code length} chars from the original text or from the inserted text. */
  private record Piece(boolean inserted, int start, int length) {
  }

  private final String original;
  private final StringBuilder inserted = new StringBuilder();
  private final List<Piece> pieces = new ArrayList<>();
  /**
   * The length is tracked on every edit, so length() never builds the text.
   */
  private int length;
  /** The offset each line starts at, ascending; the first {@code lines} entries are in use. */
  private int[] starts = new int[16];
  private int lines;
  /** The whole text, built again on the first read after an edit. */
  private @Nullable String text;

  public PieceTable(String text) {
    this.original = text;
    this.text = text;
    this.length = text.length();
    // Empty text gets no piece. No piece is ever zero-length, because split only cuts strictly
    // inside a piece.
    if (!text.isEmpty()) {
      pieces.add(new Piece(false, 0, text.length()));
    }
    starts[lines++] = 0;
    // For example, "a\nb" gives starts [0, 2].
    addLineStarts(1, 0, text);
  }

  public String text() {
    String result = text;
    if (result == null) {
      StringBuilder builder = new StringBuilder(length);
      for (Piece piece : pieces) {
        builder.append(piece.inserted() ? inserted : original, piece.start(), piece.start() + piece.length());
      }
      result = builder.toString();
      text = result;
    }
    return result;
  }

  public int length() {
    return length;
  }

  /** Inserts {@code added} before the char at {@code offset}. */
  public void insert(int offset, String added) {
    checkRange(offset, 0);
    if (added.isEmpty()) {
      return;
    }
    int at = split(offset);
    Piece before = at > 0 ? pieces.get(at - 1) : null;
    // Typing appends to the piece the last insertion made, so pieces do not grow per char.
    if (before != null && before.inserted() && before.start() + before.length() == inserted.length()) {
      pieces.set(at - 1, new Piece(true, before.start(), before.length() + added.length()));
    } else {
      // The new piece takes its start from the buffer's length before the append below, which is
      // why the append comes after.
      pieces.add(at, new Piece(true, inserted.length(), added.length()));
    }
    inserted.append(added);
    length += added.length();
    text = null;
    // A line starting at the offset keeps its start: the inserted text begins that line.
    int line = lineAt(offset);
    shiftStarts(line + 1, added.length());
    addLineStarts(line + 1, offset, added);
  }

  /** Removes {@code count} chars from {@code offset} on. */
  public void delete(int offset, int count) {
    checkRange(offset, count);
    if (count == 0) {
      return;
    }
    int from = split(offset);
    // Splitting at the end only touches pieces at or after from, so from stays valid.
    int to = split(offset + count);
    pieces.subList(from, to).clear();
    length -= count;
    text = null;
    // The lines whose newline is deleted go; the ones after move back.
    int first = lineAt(offset) + 1;
    int last = first;
    // A start equal to offset + count also goes, because its newline sat just before it. For
    // example, in "a\nb\nc" with starts [0, 2, 4], delete(1, 2) drops start 2 and moves 4 to 2,
    // leaving [0, 2].
    while (last < lines && starts[last] <= offset + count) {
      last++;
    }
    System.arraycopy(starts, last, starts, first, lines - last);
    lines -= last - first;
    shiftStarts(first, -count);
  }

  public int lineCount() {
    return lines;
  }

  /** The line's text, without its newline. */
  public String line(int line) {
    return text().substring(lineStart(line), lineEnd(line));
  }

  public int lineStart(int line) {
    checkLine(line);
    return starts[line];
  }

  /** The offset of the line's newline, or the text's length for the last line. */
  public int lineEnd(int line) {
    checkLine(line);
    // Every line but the last ends at its newline, one char before the next line's start.
    return line + 1 < lines ? starts[line + 1] - 1 : length;
  }

  public TextPosition positionAt(int offset) {
    checkRange(offset, 0);
    int line = lineAt(offset);
    return new TextPosition(line, offset - starts[line]);
  }

  public int offsetOf(TextPosition position) {
    int offset = lineStart(position.line()) + position.column();
    // The column may equal the line's end, which is just before its newline, but may not go past
    // it.
    if (position.column() < 0 || offset > lineEnd(position.line())) {
      throw new IndexOutOfBoundsException("No column " + position.column() + " on line " + position.line());
    }
    return offset;
  }

  /** The index of the piece that starts at {@code offset}, splitting the piece across it. */
  private int split(int offset) {
    // Offset 0 returns 0, and the text's length returns pieces.size().
    int index = 0;
    int pieceStart = 0;
    for (; index < pieces.size(); index++) {
      Piece piece = pieces.get(index);
      if (offset == pieceStart) {
        return index;
      }
      if (offset < pieceStart + piece.length()) {
        int head = offset - pieceStart;
        pieces.set(index, new Piece(piece.inserted(), piece.start(), head));
        pieces.add(index + 1, new Piece(piece.inserted(), piece.start() + head, piece.length() - head));
        return index + 1;
      }
      pieceStart += piece.length();
    }
    return index;
  }

  /** The line that holds {@code offset}. */
  private int lineAt(int offset) {
    int found = Arrays.binarySearch(starts, 0, lines, offset);
    return found >= 0 ? found : -found - 2;
  }

  private void shiftStarts(int from, int delta) {
    for (int i = from; i < lines; i++) {
      starts[i] += delta;
    }
  }

  /** Adds, before line {@code index}, a line start after each newline of {@code added} placed at {@code offset}. */
  private void addLineStarts(int index, int offset, String added) {
    int count = 0;
    for (int i = added.indexOf('\n'); i >= 0; i = added.indexOf('\n', i + 1)) {
      count++;
    }
    if (count == 0) {
      return;
    }
    if (lines + count > starts.length) {
      // The array at least doubles, so many inserts grow it only a few times.
      starts = Arrays.copyOf(starts, Math.max(2 * starts.length, lines + count));
    }
    // Moves the later starts up to make room for count new ones at index.
    System.arraycopy(starts, index, starts, index + count, lines - index);
    lines += count;
    // A second pass writes the new starts in ascending order into the gap.
    for (int i = added.indexOf('\n'); i >= 0; i = added.indexOf('\n', i + 1)) {
      starts[index++] = offset + i + 1;
    }
  }

  private void checkRange(int offset, int count) {
    if (offset < 0 || count < 0 || offset + count > length) {
      throw new IndexOutOfBoundsException("No range " + offset + "+" + count + " in " + length + " chars");
    }
  }

  private void checkLine(int line) {
    if (line < 0 || line >= lines) {
      throw new IndexOutOfBoundsException("No line " + line + " of " + lines);
    }
  }
}
