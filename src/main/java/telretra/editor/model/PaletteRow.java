package telretra.editor.model;

/**
 * One row of the editor's function palette: what it shows and the code it inserts. A row with
 * an empty snippet is a heading.
 */
public record PaletteRow(String label, String summary, String snippet) {}
