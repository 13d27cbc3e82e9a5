/*
 * Paints the blocks editor's palette column and its block canvas through a Canvas and an Ink, and
 * answers hit tests for points given in panel coordinates. Painting and hit tests share one
 * geometry: palette rows are ROW pixels tall below a 2-pixel pad, blocks sit right of a MARK-wide
 * gutter, and layout coordinates are scaled by the zoom percentage and shifted by the scroll
 * offsets. drawBlocks writes view.viewWidth and the layout viewport and refills the scratch list.
 * markerAt and cutSentence then search that scratch list, so hit tests see the rows of the most
 * recent paint. fieldBox places the field box and its dropdown for both drawField and
 * dropdownRowAt, so they always agree.
 */
package telretra.editor.screen;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

import telretra.common.terminal.Marker;
import telretra.compat.canvas.Canvas;
import telretra.editor.blocks.BlockLayout;
import telretra.editor.blocks.FieldEditor;
import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.FieldRole;
import telretra.lang.blocks.PaletteCategory;
import telretra.lang.edit.LibraryIndexes;

/**
 * Paints the blocks view and its palette column, and tells what lies under a point. Points are
 * relative to the panel's top-left corner; a miss is {@code -1} or {@code null}.
 */
final class BlocksPanel {

    /** Draws and measures text for the panel. */
    interface Ink {
        void text(String text, int x, int y, int argb);

        /**
         * Width in pixels that text takes when drawn with text; used for the cut-label checks, the
         * caret and box sizes.
         */
        int width(String text);
    }

    /** A palette, menu or dropdown row's height. */
    private static final int ROW = 11;
    /**
     * Fixed width of the block context menu; openMenu clamps the menu's position with it and
     * menuRowAt tests against it.
     */
    private static final int MENU_WIDTH = 110;
    /**
     * Height of the horizontal scroll bar strip at the bottom of the blocks view, kept out of the
     * layout's viewport height.
     */
    private static final int SCROLL_BAR = 4;
    /** The room left of a block for the debugger's marks. */
    private static final int MARK = 8;

    /**
     * Holds only static methods and is never instantiated.
     */
    private BlocksPanel() {
    }

    // --- palette --------------------------------------------------------------------------------

    static void drawPalette(Canvas canvas, Ink ink, Theme theme, BlocksView view,
            Function<BlocksView.Row, String> label, @Nullable String fitsNote, int left, int top, int right,
            int bottom, boolean focused) {
        canvas.fill(left, top, right, bottom, theme.color(Theme.Role.PANEL));
        if (focused) {
            canvas.outline(left, top, right - left, bottom - top, theme.color(Theme.Role.FOCUS));
        }
        // Clipped inside the one-pixel border so long labels cannot paint over the outline.
        canvas.clip(left + 1, top + 1, right - 1, bottom - 1);
        // Rows start 2 pixels below the top, the same offset paletteRowAt subtracts.
        int y = top + 2;
        // The note uses up one row. paletteRowAt assumes a row is lost only when view.fitting()
        // holds, so hit tests line up with the drawn rows only when a note is passed exactly then.
        if (fitsNote != null) {
            ink.text(fitsNote, left + 3, y, theme.color(Theme.Role.NOTE));
            y += ROW;
        }
        List<BlocksView.Row> rows = view.rows();
        int visible = visibleRows(view, bottom - top);
        int first = view.paletteTop(visible);
        // Bounded both by the end of the list and by the visible count, so a short list just stops
        // early.
        for (int i = first; i < Math.min(rows.size(), first + visible); i++, y += ROW) {
            BlocksView.Row row = rows.get(i);
            PaletteCategory category = row.category();
            if (i == view.row()) {
                canvas.fill(left + 1, y - 1, right - 1, y + ROW - 1, theme.color(Theme.Role.SELECTION));
            }
            // Header rows show the category glyph and an indented label, locked rows only grey
            // text, and other rows a chip filled in the category's colour.
            if (row.header()) {
                ink.text(Theme.glyph(category), left + 3, y, theme.blockFill(category));
                ink.text(label.apply(row), left + 13, y, theme.color(Theme.Role.TEXT));
            } else if (row.locked() > 0) {
                ink.text(label.apply(row), left + 8, y, theme.color(Theme.Role.LOCKED));
            } else {
                canvas.fill(left + 6, y - 1, right - 3, y + ROW - 2, theme.blockFill(category));
                ink.text(label.apply(row), left + 8, y, theme.blockInk(category));
            }
        }
        canvas.unclip();
    }

    /** How many palette rows a column of the height shows. */
    static int paletteRows(int height) {
        // For example, a height of 100 gives (100 - 4) / 11 = 8 rows; a tiny height still reports
        // 1.
        return Math.max(1, (height - 4) / ROW);
    }

    private static int visibleRows(BlocksView view, int height) {
        // One row fewer while the view is fitting, because the note takes it; never below 1.
        return Math.max(1, paletteRows(height) - (view.fitting() ? 1 : 0));
    }

    /** The palette row at a height of the column, of {@code visible} rows. */
    static int paletteRowAt(BlocksView view, int y, int visible) {
        int line = (y - 2) / ROW - (view.fitting() ? 1 : 0);
        int shown = Math.max(1, visible - (view.fitting() ? 1 : 0));
        int index = view.paletteTop(shown) + line;
        return y >= 2 && line >= 0 && line < shown && index < view.rows().size() ? index : -1;
    }

    /** The whole label of the palette row at a height when the column cuts it. */
    static @Nullable String cutRow(BlocksView view, Function<BlocksView.Row, String> label, Ink ink, int width,
            int y, int visible) {
        int index = paletteRowAt(view, y, visible);
        if (index < 0) {
            return null;
        }
        String text = label.apply(view.rows().get(index));
        // The 16 pixels leave room for the label's indent and margin: in a 100-pixel column, a
        // 90-pixel label counts as cut.
        return ink.width(text) > width - 16 ? text : null;
    }

    // --- blocks ---------------------------------------------------------------------------------

    static void drawBlocks(Canvas canvas, Ink ink, Theme theme, BlocksView view,
            Function<BlocksView.Action, String> menuLabel, List<BlockLayout.Placed> scratch, int left, int top,
            int right, int bottom, boolean focused) {
        BlockLayout layout = view.layout();
        int width = right - left;
        // Stored for cutSentence, which compares a row's right edge with this width.
        view.viewWidth = width;
        // The viewport excludes the debugger gutter and the scroll bar strip.
        layout.setViewport(width - MARK, bottom - top - SCROLL_BAR);
        canvas.fill(left, top, right, bottom, theme.color(Theme.Role.BACKGROUND));
        if (focused) {
            canvas.outline(left, top, width, bottom - top, theme.color(Theme.Role.FOCUS));
        }
        // The scratch copy is what later hit tests search, so it always matches the rows just
        // painted.
        scratch.clear();
        scratch.addAll(layout.placed());
        canvas.clip(left + 1, top + 1, right - 1, bottom - 1);
        // The zoom is a percentage: 150 becomes a factor of 1.5.
        float zoom = layout.zoom() / 100f;
        canvas.push();
        // Translating before scaling keeps the scroll offsets in screen pixels while block
        // coordinates get zoomed, matching the arithmetic in fieldBox and cutSentence.
        canvas.translate(left + MARK - layout.scrollX(), top - layout.scrollY());
        canvas.scale(zoom, zoom);
        BlockDocument document = view.document();
        Optional<BlockPath> first = view.selection().first();
        int count = view.selection().count();
        for (BlockLayout.Placed placed : scratch) {
            // The selection is a run of count sibling blocks starting at first.
            boolean selected = first.isPresent() && selectedBy(first.get(), count, placed);
            drawRow(canvas, ink, theme, document, placed, placed.x(), placed.y(), view.locked(placed.path()));
            if (selected) {
                canvas.outline(placed.x() - 1, placed.y() - 1, placed.width() + 2, placed.height() + 2,
                        theme.color(Theme.Role.FOCUS));
            }
            Marker marker = view.marker(placed.path());
            // The marker underline goes only on a block's first row, not on every row it spans.
            if (marker != null && placed.row() == 0) {
                canvas.fill(placed.x(), placed.y() + placed.height() - 1, placed.x() + placed.width(),
                        placed.y() + placed.height(), theme.color(marker.error() ? Theme.Role.ERROR : Theme.Role.WARNING));
            }
            if (placed.row() == 0) {
                int line = view.lineOf(placed.path());
                // The stop arrow wins over a breakpoint dot on the same line; both are drawn in
                // the gutter left of the block.
                if (line == view.stopLine()) {
                    ink.text("\u25b6", placed.x() - MARK, placed.y() + 2, theme.color(Theme.Role.NOTE));
                } else if (view.breakpoints().contains(line)) {
                    ink.text("\u25cf", placed.x() - MARK, placed.y() + 2, theme.color(Theme.Role.ERROR));
                }
            }
        }
        // Popped before the overlays, so the drag label, field and menu are drawn unscaled in
        // panel coordinates.
        canvas.pop();
        BlocksView.Drag drag = view.dragging();
        if (drag != null) {
            // A drag from the palette shows the entry's code; a drag of placed blocks shows the
            // first line of the selection's copy text, or nothing.
            String text = drag.entry() != null ? drag.entry().code()
                    : view.selection().copyText().lines().findFirst().orElse("");
            int x = left + view.pointerX();
            int y = top + view.pointerY();
            // Keeps the popup colour's RGB and replaces its alpha with 0xa0 so the dragged label
            // is translucent.
            canvas.fill(x, y, x + ink.width(text) + 8, y + ROW, theme.color(Theme.Role.POPUP) & 0xffffff | 0xa0000000);
            ink.text(text, x + 4, y + 1, theme.color(Theme.Role.TEXT));
        }
        FieldEditor field = view.field();
        if (field != null) {
            drawField(canvas, ink, theme, view, field, left, top);
        }
        if (!view.menu().isEmpty()) {
            int x = left + view.menuX();
            int y = top + view.menuY();
            List<BlocksView.Action> menu = view.menu();
            canvas.fill(x, y, x + MENU_WIDTH, y + menu.size() * ROW + 2, theme.color(Theme.Role.POPUP));
            for (int i = 0; i < menu.size(); i++) {
                if (i == view.menuRow()) {
                    // Menu rows start 1 pixel below the menu's top, the same offset menuRowAt
                    // subtracts.
                    canvas.fill(x, y + 1 + i * ROW, x + MENU_WIDTH, y + 1 + (i + 1) * ROW,
                            theme.color(Theme.Role.POPUP_SELECTED));
                }
                ink.text(menuLabel.apply(menu.get(i)), x + 3, y + 2 + i * ROW, theme.color(Theme.Role.TEXT));
            }
        }
        // Content width in screen pixels: a content width of 400 at zoom 150 is 600.
        int content = layout.contentWidth() * layout.zoom() / 100;
        if (content > width - MARK) {
            int track = width - 2;
            // The thumb is as long as the visible share of the track, at least 8 pixels: width 200
            // and content 600 give 198 * 192 / 600 = 63.
            int thumb = Math.max(8, track * (width - MARK) / content);
            // The thumb's offset follows scrollX as a share of the largest scroll, content minus
            // the visible width; Math.max keeps the divisor at least 1.
            int at = left + 1 + (track - thumb) * layout.scrollX() / Math.max(1, content - width + MARK);
            canvas.fill(left + 1, bottom - SCROLL_BAR, right - 1, bottom - 1, theme.color(Theme.Role.PANEL));
            canvas.fill(at, bottom - SCROLL_BAR, at + thumb, bottom - 1, theme.color(Theme.Role.LINE_NUMBER));
        }
        canvas.unclip();
    }

    /** Whether a laid-out row belongs to one of the selected sibling blocks. */
    private static boolean selectedBy(BlockPath first, int count, BlockLayout.Placed placed) {
        List<Integer> steps = placed.path().steps();
        List<Integer> from = first.steps();
        // Rows count only when they have the same depth as first and the same steps up to the last
        // one, that is, the same parent.
        if (steps.size() != from.size() || !steps.subList(0, steps.size() - 1).equals(from.subList(0, from.size() - 1))) {
            return false;
        }
        int index = steps.getLast();
        // With first at index 2 and count 3, siblings 2, 3 and 4 are selected.
        return index >= first.index() && index < first.index() + count;
    }

    /** One row of a block: its category's fill and ink, grey when locked. */
    static void drawRow(Canvas canvas, Ink ink, Theme theme, BlockDocument document, BlockLayout.Placed placed,
            int x, int y, boolean locked) {
        // A path that no longer resolves to a block is painted in the NOTES colours.
        PaletteCategory category = document.resolve(placed.path()).map(BlocksPanel::categoryOf)
                .orElse(PaletteCategory.NOTES);
        canvas.fill(x, y, x + placed.width(), y + placed.height(), theme.blockFill(category));
        // Locking greys only the text; the fill keeps its category colour.
        ink.text(placed.text(), x + 4, y + 2, locked ? theme.color(Theme.Role.LOCKED) : theme.blockInk(category));
    }

    /** The open field over its block's row, and its dropdown below. */
    private static void drawField(Canvas canvas, Ink ink, Theme theme, BlocksView view, FieldEditor field, int left,
            int top) {
        int[] at = fieldBox(view, ink::width, field);
        int x = left + at[0];
        int y = top + at[1];
        canvas.fill(x, y, x + at[2], y + ROW, theme.color(Theme.Role.INPUT_BOX));
        canvas.outline(x, y, at[2], ROW, theme.color(Theme.Role.FOCUS));
        ink.text(field.text(), x + 2, y + 1, theme.color(Theme.Role.TEXT));
        // The caret's x is the width of the text before the caret index.
        int caret = x + 2 + ink.width(field.text().substring(0, field.caret()));
        canvas.fill(caret, y + 1, caret + 1, y + ROW - 1, theme.color(Theme.Role.CARET));
        List<String> choices = field.choices();
        for (int i = 0; i < choices.size(); i++) {
            // Each choice takes one ROW below the input box, the highlighted one in the selected
            // popup colour.
            int rowY = y + ROW * (i + 1);
            canvas.fill(x, rowY, x + at[2], rowY + ROW,
                    theme.color(i == field.choice() ? Theme.Role.POPUP_SELECTED : Theme.Role.POPUP));
            ink.text(choices.get(i), x + 2, rowY + 1, theme.color(Theme.Role.TEXT));
        }
    }

    /** The field box's x, y and width, under the selected block's first row. */
    private static int[] fieldBox(BlocksView view, ToIntFunction<String> width, FieldEditor field) {
        BlockLayout layout = view.layout();
        int x = 0;
        int y = 0;
        Optional<BlockPath> first = view.selection().first();
        for (BlockLayout.Placed placed : layout.placed()) {
            if (first.isPresent() && placed.path().equals(first.get())) {
                // Converts layout coordinates to panel pixels the same way drawBlocks does: gutter
                // plus zoomed x minus scroll. y is the row's bottom, so the box opens under it.
                // With no matching row the box stays at 0, 0.
                x = MARK + placed.x() * layout.zoom() / 100 - layout.scrollX();
                y = (placed.y() + placed.height()) * layout.zoom() / 100 - layout.scrollY();
                break;
            }
        }
        int widest = width.applyAsInt(field.text());
        for (String choice : field.choices()) {
            widest = Math.max(widest, width.applyAsInt(choice));
        }
        // As wide as the widest of the text and the choices, plus 8 pixels of padding.
        return new int[] {x, y, widest + 8};
    }

    // --- hit tests ------------------------------------------------------------------------------

    static @Nullable Marker markerAt(BlocksView view, List<BlockLayout.Placed> scratch, int x, int y) {
        BlockLayout.Placed placed = placedAt(view, scratch, x, y);
        return placed == null ? null : view.marker(placed.path());
    }

    /** The dropdown choice at a point, measured with the width function. */
    static int dropdownRowAt(BlocksView view, ToIntFunction<String> width, int x, int y) {
        FieldEditor field = view.field();
        if (field == null) {
            return -1;
        }
        int[] at = fieldBox(view, width, field);
        // floorDiv makes points above the box negative, and the minus one skips the input row: y =
        // box top + 15 gives 15 / 11 - 1 = 0, the first choice.
        int index = Math.floorDiv(y - at[1], ROW) - 1;
        return x >= at[0] && x < at[0] + at[2] && index >= 0 && index < field.choices().size() ? index : -1;
    }

    /** Opens the block menu at a point of a panel of the size, moved up and left as far as it must to fit in. */
    static void openMenu(BlocksView view, int x, int y, int width, int height) {
        // The height check counts every Action, not just the menu's current rows, so room is kept
        // for the longest menu: in a 300-pixel panel, x = 250 becomes 190.
        view.openMenu(Math.max(0, Math.min(x, width - MENU_WIDTH)),
                Math.max(0, Math.min(y, height - BlocksView.Action.values().length * ROW - 2)));
    }

    static int menuRowAt(BlocksView view, int x, int y) {
        // floorDiv and the 1-pixel offset match how drawBlocks places menu rows; points above the
        // menu give a negative index.
        int index = Math.floorDiv(y - view.menuY() - 1, ROW);
        return x >= view.menuX() && x < view.menuX() + MENU_WIDTH && index >= 0 && index < view.menu().size()
                ? index : -1;
    }

    /** The whole sentence of the row at a point when the panel's right edge cuts it. */
    static @Nullable String cutSentence(BlocksView view, List<BlockLayout.Placed> scratch, int x, int y) {
        BlockLayout.Placed placed = placedAt(view, scratch, x, y);
        if (placed == null) {
            return null;
        }
        BlockLayout layout = view.layout();
        // The row's right edge in panel pixels, compared with the width stored by the last
        // drawBlocks.
        int right = MARK + (placed.x() + placed.width()) * layout.zoom() / 100 - layout.scrollX();
        return right > view.viewWidth ? placed.text() : null;
    }

    private static BlockLayout.@Nullable Placed placedAt(BlocksView view, List<BlockLayout.Placed> scratch, int x,
            int y) {
        // Only the gutter is removed here; the rest of the conversion to layout coordinates is
        // left to the view's contentX and contentY. The first matching row in scratch order wins.
        int contentX = view.contentX(x - MARK);
        int contentY = view.contentY(y);
        return scratch.stream().filter(placed -> placed.contains(contentX, contentY)).findFirst().orElse(null);
    }

    /** The palette category whose colour a block takes. */
    static PaletteCategory categoryOf(Block block) {
        return switch (block.kind()) {
            case FUNCTION, PROTOTYPE, PARAMETER, RETURN, CALL -> PaletteCategory.FUNCTIONS;
            // A call statement takes its colour from the standard library index: a doc key
            // starting with doc.api. gives AUTOMATON, another known function LIBRARY, and a
            // missing name or unknown function FUNCTIONS.
            case CALL_STATEMENT -> block.field(FieldRole.NAME)
                    .flatMap(name -> LibraryIndexes.standard().find(name.text()))
                    .map(function -> function.docKey().startsWith("doc.api.")
                            ? PaletteCategory.AUTOMATON : PaletteCategory.LIBRARY)
                    .orElse(PaletteCategory.FUNCTIONS);
            case VARIABLE, DECLARATOR, SET, CHANGE, INCREMENT_STATEMENT, INCREMENT, ASSIGN -> PaletteCategory.VARIABLES;
            case IF, SWITCH, CASE, DEFAULT, BREAK, CONTINUE, GOTO, LABEL, CONDITIONAL -> PaletteCategory.CONTROL;
            case WHILE, DO_WHILE, FOR -> PaletteCategory.LOOPS;
            case BOOLEAN, UNARY -> PaletteCategory.LOGIC;
            case BINARY, EXPRESSION_STATEMENT, COMMA -> PaletteCategory.MATH;
            case INTEGER, FLOATING, CHARACTER, STRING, NULLPTR, NAME, COMPOUND -> PaletteCategory.VALUES;
            case SUBSCRIPT, INITIALIZER_LIST, DESIGNATION, COMPOUND_LITERAL -> PaletteCategory.ARRAYS;
            case ADDRESS_OF, DEREFERENCE, MEMBER_ACCESS -> PaletteCategory.POINTERS;
            case TYPEDEF, STRUCT, UNION, ENUM, MEMBER, ENUMERATOR, STATIC_ASSERT, TYPE, TYPEOF, ALIGNAS, BIT_INT,
                    CAST, SIZEOF, ALIGNOF, GENERIC, ASSOCIATION, ATTRIBUTE_DECLARATION -> PaletteCategory.TYPES;
            case INCLUDE, DEFINE, UNDEF, PRAGMA, EMBED, ERROR, WARNING, LINE, CONDITIONAL_LINE, MACRO_USE ->
                    PaletteCategory.PREPROCESSOR;
            case COMMENT, RAW, EMPTY -> PaletteCategory.NOTES;
        };
    }
}
