/*
 * Checks the piece-table text buffer: inserts and deletes by offset, line count and text, line
 * starts and ends, and the mapping between offsets and zero-based line and column positions. The
 * first test traces a short edit sequence by hand. The second runs 400 random edits from a fixed
 * seed against a StringBuilder mirror and compares the text and every line after each edit.
 */
package telretra.editor.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

class PieceTableTest {

  @Test
  void insertsDeletesAndMapsOffsetsToLinesAndBack() {
    var buffer = new PieceTable("int main(void) {\n}\n");
    // Offset 17 is just past the first newline; after this insert, offset 25 follows "  return",
    // so " 1 +" lands before " 0;".
    buffer.insert(17, "  return 0;\n");
    buffer.insert(25, " 1 +");
    assertEquals("int main(void) {\n  return 1 + 0;\n}\n", buffer.text());
    // The text ends in a newline, so a fourth, empty line follows it, and that line starts at the
    // buffer's length.
    assertEquals(4, buffer.lineCount());
    assertEquals("  return 1 + 0;", buffer.line(1));
    assertEquals(new TextPosition(1, 9), buffer.positionAt(26));
    assertEquals(26, buffer.offsetOf(new TextPosition(1, 9)));
    assertEquals("", buffer.line(3));
    assertEquals(buffer.length(), buffer.lineStart(3));
    // deleting a newline joins two lines
    buffer.delete(16, 3);
    assertEquals("int main(void) {return 1 + 0;\n}\n", buffer.text());
    assertEquals(3, buffer.lineCount());
    assertEquals(29, buffer.lineEnd(0));
    assertEquals(new TextPosition(1, 0), buffer.positionAt(30));
  }

  @Test
  void keepsItsLinesThroughManyEdits() {
    // A fixed seed makes the 400 edits repeat exactly from run to run.
    var random = new Random(7);
    var buffer = new PieceTable("a\nbc\n");
    var expected = new StringBuilder("a\nbc\n");
    for (int i = 0; i < 400; i++) {
      // The offset may equal the length, so inserts at the very end are exercised.
      int offset = random.nextInt(expected.length() + 1);
      if (random.nextBoolean()) {
        // The substring start 0, 1 or 2 gives "x\ny", "\ny" or "y", so inserts mix newlines with
        // plain characters.
        String added = random.nextBoolean() ? "\n" : "x\ny".substring(random.nextInt(3));
        buffer.insert(offset, added);
        expected.insert(offset, added);
      } else {
        // The count runs from zero to all the remaining text, so both empty deletes and deletes to
        // the end are exercised.
        int count = random.nextInt(expected.length() - offset + 1);
        buffer.delete(offset, count);
        expected.delete(offset, offset + count);
      }
      String text = expected.toString();
      assertEquals(text, buffer.text());
      // The limit -1 keeps trailing empty strings, so a final newline counts as an empty last
      // line, as lineCount does.
      String[] lines = text.split("\n", -1);
      assertEquals(lines.length, buffer.lineCount());
      int start = 0;
      for (int line = 0; line < lines.length; line++) {
        assertEquals(lines[line], buffer.line(line));
        // The end of each line must map back to that line and its length; start then moves past
        // the line and its newline.
        assertEquals(new TextPosition(line, lines[line].length()), buffer.positionAt(start + lines[line].length()));
        start += lines[line].length() + 1;
      }
    }
  }
}
