package telretra.editor.blocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockPath;

/**
 * The blocks of a document laid out as rows of sentences: each row of a block on its own line,
 * the blocks of a body below it, one indent further in. Positions are content units, before the
 * zoom and the scroll that a panel applies; folded top-level items show their first row only.
 * Headless: text is measured with the given width function.
 */
public final class BlockLayout {

    /**
     * The zoom bounds, in percent.
     */
    public static final int MIN_ZOOM = 50;
    public static final int MAX_ZOOM = 200;
    private static final int ZOOM_STEP = 10;
    private static final int INDENT = 12;
    private static final int PADDING = 4;
    private static final int GAP = 2;
    /**
     * The catalogue key of the text shown for an empty slot; "" when the catalogue lacks it.
     */
    private static final String EMPTY_KEY = "ui.telretra.blocks.empty";

    /**
     * One laid-out row of a block.
     *
     * @param row  the row's index among the block's sentence rows
     * @param text what the row reads
     */
    public record Placed(BlockPath path, int row, int x, int y, int width, int height, String text) {

        public boolean contains(int pointX, int pointY) {
            // Half-open: a point on the right or bottom edge is outside the row.
            return pointX >= x && pointX < x + width && pointY >= y && pointY < y + height;
        }
    }

    private final Function<String, Optional<String>> catalog;
    private final Function<String, Optional<Callee>> callees;
    private final ToIntFunction<String> width;
    private final int rowHeight;
    /**
     * Indices of folded top-level items.
     */
    private final Set<Integer> folded = new HashSet<>();
    private BlockDocument document;
    /**
     * Null means the layout is stale; placed() rebuilds it on the next read.
     */
    private @Nullable List<Placed> placed;
    private int zoom = 100;
    private int scrollX;
    private int scrollY;
    private int viewWidth;
    private int viewHeight;

    public BlockLayout(BlockDocument document, Function<String, Optional<String>> catalog,
            Function<String, Optional<Callee>> callees, ToIntFunction<String> width, int rowHeight) {
        this.document = document;
        this.catalog = catalog;
        this.callees = callees;
        this.width = width;
        this.rowHeight = rowHeight;
    }

    public BlockDocument document() {
        return document;
    }

    /** Lays out a new projection of the file; folds past its last item are dropped. */
    public void setDocument(BlockDocument document) {
        this.document = document;
        // An index past the end would name no item. Folds below the end stay on their index even
        // if items moved.
        folded.removeIf(item -> item >= document.items().size());
        invalidate();
    }

    /** Drops the layout, for instance when text widths changed; the next read lays out anew. */
    public void invalidate() {
        placed = null;
    }

    /** Every row, in reading order. */
    public List<Placed> placed() {
        List<Placed> rows = placed;
        if (rows == null) {
            rows = new ArrayList<>();
            // A one-element array, so the recursive calls share and advance the same running y.
            int[] y = {0};
            String empty = catalog.apply(EMPTY_KEY).orElse("");
            for (int item = 0; item < document.items().size(); item++) {
                lay(document.items().get(item), BlockPath.of(item), 0, folded.contains(item), y, empty, rows);
            }
            // Cached as an unmodifiable list, so callers cannot change the layout they are handed.
            placed = rows = List.copyOf(rows);
        }
        return rows;
    }

    private void lay(Block block, BlockPath path, int depth, boolean fold, int[] y, String empty, List<Placed> into) {
        List<Sentence.Row> rows = Sentence.rows(block);
        for (int index = 0; index < rows.size(); index++) {
            Sentence.Row row = rows.get(index);
            String text = text(block, row, empty);
            // A row that reads as nothing and opens no body takes no line. A row with a body keeps
            // its line even when empty, so its children sit under it.
            if (!text.isEmpty() || row.body() >= 0) {
                // The row is as wide as its text plus padding on both sides: text 40 wide gives
                // 48.
                into.add(new Placed(path, index, depth * INDENT, y[0], width.applyAsInt(text) + PADDING * 2,
                        rowHeight, text));
                // Rows are spaced by their height plus the gap: with rowHeight 10 each row starts
                // 12 below the last.
                y[0] += rowHeight + GAP;
            }
            // A fold stops after the first row and before that row's body, so only that one row is
            // laid out.
            if (fold) {
                return;
            }
            if (row.body() >= 0) {
                List<Block> body = block.slots().get(row.body()).blocks();
                for (int child = 0; child < body.size(); child++) {
                    lay(body.get(child), path.child(row.body(), child), depth + 1, false, y, empty, into);
                }
            }
        }
    }

    /** A row's said pieces; a row without a pattern reads as its own text. */
    private String text(Block block, Sentence.Row row, String empty) {
        String source = document.text();
        // A row without a pattern reads as its stretch of the source text, collapsed.
        if (Sentence.pattern(block, row, catalog, callees).isEmpty()) {
            return Sentence.collapse(source.substring(row.start(), row.end()));
        }
        StringBuilder out = new StringBuilder();
        for (Sentence.Token token : Sentence.tokens(block, row, source, catalog, callees)) {
            if (token.said()) {
                out.append(' ').append(Sentence.piece(block, token, source, catalog, callees, empty));
            }
        }
        return Sentence.collapse(out.toString());
    }

    /** The widest row's right edge, unzoomed. */
    public int contentWidth() {
        return placed().stream().mapToInt(row -> row.x() + row.width()).max().orElse(0);
    }

    public int contentHeight() {
        List<Placed> rows = placed();
        // Ends at the last row's bottom; the gap after it is not counted.
        return rows.isEmpty() ? 0 : rows.getLast().y() + rowHeight;
    }

    /** The zoom in percent. */
    public int zoom() {
        return zoom;
    }

    /** Zooms in (or out, for a negative step) by ten percent a step, within 50 to 200. */
    public void zoomBy(int step) {
        // The long sum cannot overflow for a large step. From 100, step 3 gives 130; step 20
        // clamps to 200. The scroll is then bounded again to the new zoomed size.
        zoom = Math.clamp(zoom + (long) step * ZOOM_STEP, MIN_ZOOM, MAX_ZOOM);
        scrollTo(scrollX, scrollY);
    }

    /** Whether the top-level item has a body to fold away. */
    public boolean isFoldable(int item) {
        return item >= 0 && item < document.items().size()
                && Sentence.rows(document.items().get(item)).stream().anyMatch(row -> row.body() >= 0);
    }

    public boolean isFolded(int item) {
        return folded.contains(item);
    }

    public void toggleFold(int item) {
        // remove returning true means the item was folded, so the toggle unfolds it. Otherwise it
        // folds, but only when there is a body to hide.
        if (!folded.remove(item) && isFoldable(item)) {
            folded.add(item);
        }
        // The layout is dropped before scrollTo so the scroll is bounded by the new content
        // height.
        invalidate();
        scrollTo(scrollX, scrollY);
    }

    /** The size of the panel showing the layout, which bounds the scroll. */
    public void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        scrollTo(scrollX, scrollY);
    }

    /** Scrolls to the zoomed point, kept within the content. */
    public void scrollTo(int x, int y) {
        // The scroll runs from 0 to the zoomed content size less the view, never below 0. Content
        // 300 wide at zoom 150 is 450, so a view 200 wide scrolls 0 to 250.
        scrollX = Math.clamp(x, 0, Math.max(0, zoomed(contentWidth()) - viewWidth));
        scrollY = Math.clamp(y, 0, Math.max(0, zoomed(contentHeight()) - viewHeight));
    }

    public int scrollX() {
        return scrollX;
    }

    public int scrollY() {
        return scrollY;
    }

    private int zoomed(int length) {
        // Integer division truncates: 15 at zoom 150 gives 22.
        return length * zoom / 100;
    }

    /** Scrolls the least that shows the block's first row, unfolding nothing. */
    public void reveal(BlockPath path) {
        // Blocks hidden by a fold are not placed, so their path finds no row and nothing scrolls.
        for (Placed row : placed()) {
            if (row.path().equals(path)) {
                int left = zoomed(row.x());
                int top = zoomed(row.y());
                // A fully visible row keeps the current scroll. Otherwise the view scrolls just
                // far enough to show the row's far edge, but never past its near edge. So the left
                // and top edges win when the row is larger than the view.
                int x = Math.min(left, Math.max(scrollX, zoomed(row.x() + row.width()) - viewWidth));
                int y = Math.min(top, Math.max(scrollY, zoomed(row.y() + row.height()) - viewHeight));
                scrollTo(x, y);
                return;
            }
        }
    }
}
