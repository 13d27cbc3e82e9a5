package telretra.common.terminal;

/**
 * One diagnostic in the editor's gutter, at a 0-based line and column.
 *
 * @param code the diagnostic id, which also names its codex page; a {@code W} id is a warning
 */
public record Marker(int line, int column, int length, boolean error, String code, String message) {}
