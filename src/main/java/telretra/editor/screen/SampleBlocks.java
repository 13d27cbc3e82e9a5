package telretra.editor.screen;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import telretra.compat.canvas.Canvas;
import telretra.editor.blocks.BlockLayout;
import telretra.editor.blocks.Callee;
import telretra.lang.blocks.BlockDocument;

/** A document laid out as blocks to look at, not to edit, at most {@code maxWidth} wide. */
final class SampleBlocks {

    private final BlockDocument document;
    private final BlockLayout layout;
    private final int maxWidth;

    SampleBlocks(BlockDocument document, Function<String, Optional<String>> pattern,
            Function<String, Optional<Callee>> callees, ToIntFunction<String> width, int rowHeight, int maxWidth) {
        this.document = document;
        this.layout = new BlockLayout(document, pattern, callees, width, rowHeight);
        this.maxWidth = maxWidth;
    }

    int width() {
        // Content wider than maxWidth is reported as maxWidth wide, and draw cuts the rest off.
        return Math.min(maxWidth, layout.contentWidth());
    }

    int height() {
        return layout.contentHeight();
    }

    /** Paints the blocks with their top-left corner at the point, rows cut at the width. */
    void draw(Canvas canvas, BlocksPanel.Ink ink, Theme theme, int x, int y) {
        // Clipping to width() and height() cuts off rows that run past maxWidth. Every clip is
        // paired with the unclip after the loop.
        canvas.clip(x, y, x + width(), y + height());
        for (BlockLayout.Placed placed : layout.placed()) {
            BlocksPanel.drawRow(canvas, ink, theme, document, placed, x + placed.x(), y + placed.y(), false);
        }
        canvas.unclip();
    }
}
