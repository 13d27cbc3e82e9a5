package telretra.editor.text;

/**
 * A place in a text buffer: a zero-based line, and a zero-based column counted in chars.
 */
public record TextPosition(int line, int column) {

  /** The status line's caret summary: line and column counted from 1. */
  @Override
  public String toString() {
    return (line + 1) + ":" + (column + 1);
  }
}
