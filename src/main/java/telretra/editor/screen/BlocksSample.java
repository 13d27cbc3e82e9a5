/*
 * Builds a palette swatch widget that shows sample blocks. The constructor sets up a SampleBlocks
 * layout with the editor's pattern lookup, a resolver for palette callees in the chosen language's
 * locale, a text-width measure and a row height, capped at maxWidth. The reported width and height
 * come from that layout. Painting hands the layout an ink adapter that draws and measures plain
 * literal text with the stored font.
 */
package telretra.editor.screen;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.gui.Font;

import telretra.common.terminal.ProgramCompiler;
import telretra.compat.canvas.Canvas;
import telretra.compat.text.Texts;
import telretra.editor.blocks.Callee;
import telretra.editor.gui.AbstractTelretraWidget;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.edit.LibraryIndexes;

/// The block language's palette swatch: [SampleBlocks] laid out and painted
/// with the given font.
public final class BlocksSample extends AbstractTelretraWidget {
    private final SampleBlocks blocks;
    private final Font font;

    public BlocksSample(BlockDocument document, Font font, int maxWidth,
                        String language) {
        // Position and size start at zero; width and height are overridden to come from the
        // laid-out blocks instead.
        super(0, 0, 0, 0);
        this.font = font;
        // Patterns come from the editor's own lookup, while palette callees resolve against
        // the standard library index for the given game language, read as the editor reads it.
        final Function<String, Optional<String>> pattern = EditorScreen::pattern;
        final Function<String, Optional<Callee>> palette =
            Callee.library(EditorScreen.Standard.PALETTE, LibraryIndexes.standard(),
                           ProgramCompiler.localeOf(language).code());
        // Rows are three pixels taller than a font line, so a line height of 9 gives 12-pixel
        // rows.
        this.blocks = new SampleBlocks(document, pattern, palette,
                                       text -> font.width(Texts.literal(text)),
                                       font.lineHeight + 3, maxWidth);
    }

    @Override
    public int width() {
        return blocks.width();
    }

    @Override
    public int height() {
        return blocks.height();
    }

    @Override
    protected void renderWidget(Canvas canvas, int mouseX, int mouseY, float delta) {
        // Always paints in the dark theme at the widget's current x() and y(), whatever theme the
        // editor uses.
        blocks.draw(canvas,
            new BlocksPanel.Ink() {
                @Override
                public void text(String text, int x, int y, int argb) {
                    canvas.text(font, Texts.literal(text).getVisualOrderText(), x, y,
                                argb, false);
                }

                @Override
                public int width(String text) {
                    return font.width(Texts.literal(text));
                }
            }, Theme.DARK, x(), y());
    }
}
