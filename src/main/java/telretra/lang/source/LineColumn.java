package telretra.lang.source;

/// A position in a text, both parts counted from one.
public record LineColumn(int line, int column) {
}
