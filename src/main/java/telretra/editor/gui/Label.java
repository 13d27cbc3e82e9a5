/*
 * Draws one line of inactive white shadowed text, centred vertically in its box. fit sets the
 * width to the text's own, capped by maxWidth. It runs on setMessage and setMaxWidth, but not in
 * the sized constructor. When the text is wider than the limit, rendering cuts it and appends an
 * ellipsis.
 */
package telretra.editor.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

import telretra.compat.canvas.Canvas;
import telretra.compat.text.Texts;

/**
 * Static, inactive text.
 */
public final class Label extends AbstractTelretraWidget {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int LINE_HEIGHT = 9;
    private static final Component ELLIPSIS = Texts.literal("...");

    private final Font font;
    private Component message;
    private int maxWidth;

    /** Width and height default to the text's own. */
    public Label(int x, int y, Component message, Font font) {
        // The height is one font line of LINE_HEIGHT.
        this(x, y, font.width(message.getVisualOrderText()), LINE_HEIGHT, message, font);
    }

    public Label(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height);
        this.font = font;
        this.message = message;
        setActive(false);
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
        fit();
    }

    /** Truncates with an ellipsis rather than drawing over the widget beside it. */
    public Label setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        fit();
        return this;
    }

    private void fit() {
        int natural = font.width(message.getVisualOrderText());
        // A maxWidth of zero or less means no cap. Text 120 wide with a max of 80 gets width 80.
        // The height is left unchanged.
        setSize(maxWidth > 0 ? Math.min(maxWidth, natural) : natural, height());
    }

    @Override
    protected void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        // Without a maximum, the limit is the widget's own width.
        int limit = maxWidth > 0 ? maxWidth : width();
        // A box 20 high puts the text (20 - 9) / 2 = 5 pixels down.
        int textY = y() + (height() - LINE_HEIGHT) / 2;

        if (font.width(message) > limit) {
            // substrByWidth keeps the component's styling; substring would take the raw string and
            // lose colour and formatting.
            FormattedText cut = font.substrByWidth(message, limit - font.width(ELLIPSIS));
            // The cut text and ellipsis are joined and then ordered for display, as a plain
            // Component would be.
            canvas.text(font, Language.getInstance().getVisualOrder(
                    FormattedText.composite(cut, ELLIPSIS)), x(), textY, WHITE, true);
        } else {
            canvas.text(font, message.getVisualOrderText(), x(), textY, WHITE, true);
        }
    }

}
