package telretra.editor.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.Narration;

/**
 * Text wrapped to a maximum width, sized to its lines: the width is the widest line, the height
 * one line height per line. Without a maximum width it breaks only at line feeds.
 */
public class WrappedText extends AbstractTelretraWidget {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int FOCUS_RING = 0xFFFFFFFF;

    private final Component message;
    private final Font font;
    private int maxWidth;
    private int maxRows;
    private boolean centered;
    private boolean focusable;
    private List<FormattedCharSequence> lines = List.of();

    public WrappedText(int x, int y, Component message, Font font) {
        super(x, y, 0, 0);
        this.message = message;
        this.font = font;
        // Plain text is inactive until setFocusable turns it on.
        setActive(false);
        wrap();
    }

    public WrappedText setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        wrap();
        return this;
    }

    /** Cuts the text after this many lines, ending the last with an ellipsis; 0 keeps every line. */
    public WrappedText setMaxRows(int maxRows) {
        this.maxRows = maxRows;
        wrap();
        return this;
    }

    /** Centres each line within the widest one. */
    public WrappedText setCentered(boolean centered) {
        this.centered = centered;
        return this;
    }

    /** Focusable text takes keyboard focus and narrates itself, so a reader can stop on it. */
    public WrappedText setFocusable(boolean focusable) {
        this.focusable = focusable;
        setActive(focusable);
        return this;
    }

    @Override
    public boolean isFocusable() {
        return focusable;
    }

    private void wrap() {
        // Half of Integer.MAX_VALUE stands for no limit, leaving room for the ellipsis width to be
        // subtracted below without overflow.
        int limit = maxWidth > 0 ? maxWidth : Integer.MAX_VALUE / 2;
        List<FormattedCharSequence> all = font.split(message, limit);
        if (maxRows > 0 && all.size() > maxRows) {
            // Wrapped again narrower, so the last kept line still fits once the ellipsis is added.
            List<FormattedCharSequence> head = new ArrayList<>(
                    font.split(message, limit - font.width(CommonComponents.ELLIPSIS)).subList(0, maxRows));
            // The ellipsis is added only to the last kept line.
            head.set(maxRows - 1, FormattedCharSequence.composite(head.get(maxRows - 1),
                    CommonComponents.ELLIPSIS.getVisualOrderText()));
            all = head;
        }
        lines = List.copyOf(all);
        int widest = 0;
        for (FormattedCharSequence line : lines) {
            widest = Math.max(widest, font.width(line));
        }
        // Three lines at a line height of 9 give a height of 27.
        setSize(widest, lines.size() * font.lineHeight);
    }

    @Override
    protected void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        int lineY = y();
        for (FormattedCharSequence line : lines) {
            // A 60-wide line within a 100-wide widest line starts 20 units in.
            int lineX = centered ? x() + (width() - font.width(line)) / 2 : x();
            canvas.text(font, line, lineX, lineY, WHITE, true);
            lineY += font.lineHeight;
        }
        if (isFocused()) {
            // Drawn one unit outside the text on every side.
            canvas.outline(x() - 1, y() - 1, width() + 2, height() + 2, FOCUS_RING);
        }
    }

    @Override
    protected void narrateWidget(Narration out) {
        // Text that is not focusable narrates nothing.
        if (focusable) {
            out.add(Narration.Kind.TITLE, message);
        }
    }
}
