package telretra.editor.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.Narration;

/**
 * A framed, scrollable block of wrapped text.
 *
 * <p>It is {@link WrappedText} wearing a {@link ScrollBar}: the text wraps to the available
 * width, and the bar scrolls it when it does not fit.
 */
public final class ScrollText extends AbstractTelretraWidget {

    private static final int PADDING = 4;
    private static final int SCROLL_RATE = 9;

    private static final Identifier FRAME = Identifier.withDefaultNamespace("widget/text_field");
    private static final Identifier FRAME_FOCUSED = Identifier.withDefaultNamespace("widget/text_field_highlighted");

    private final Component message;
    private final WrappedText text;
    private final ScrollBar bar = new ScrollBar(SCROLL_RATE);

    public ScrollText(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height);
        this.message = message;
        // The text wraps to the inside of the padding on both sides.
        this.text = new WrappedText(0, 0, message, font).setMaxWidth(width - PADDING * 2);
        // The bar sits just right of the box, outside its width. The content height includes the
        // top and bottom padding.
        bar.place(x + width, y, height, text.height() + PADDING * 2);
    }

    /** Focusable so the arrow keys can scroll it. */
    @Override
    public boolean isFocusable() {
        return true;
    }

    @Override
    protected boolean isInside(double pointX, double pointY) {
        // The hit area is widened by the bar width, so the bar, which lies outside the box, still
        // gets mouse events.
        return pointX >= x() && pointY >= y()
                && pointX < right() + ScrollBar.WIDTH && pointY < bottom();
    }

    @Override
    protected void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        // The bar follows the box on every frame, so it stays beside it after the box is moved.
        bar.place(right(), y(), height(), text.height() + PADDING * 2);
        canvas.sprite(isFocused() ? FRAME_FOCUSED : FRAME, x(), y(), width(), height());

        // Clipped to inside the one-pixel frame, so scrolled text never covers the border.
        canvas.clip(x() + 1, y() + 1, right() - 1, bottom() - 1);
        canvas.push();
        canvas.translate(0, (float) -bar.amount());
        // The position is set on every frame; the scrolling comes from the translate, not from
        // moving the text.
        text.setPosition(x() + PADDING, y() + PADDING);
        text.render(canvas, mouseX, mouseY, partialTick);
        canvas.pop();
        canvas.unclip();

        bar.draw(canvas, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseInput input) {
        // Consume a left click that lands anywhere over the area (even on the text) so it never
        // falls through to the screen behind it.
        return bar.press(input) || input.isLeft() && bounds().contains(input.x(), input.y());
    }

    @Override
    public boolean mouseReleased(MouseInput input) {
        // The release is consumed only if it ended a drag of the bar.
        return bar.release();
    }

    @Override
    public boolean mouseDragged(MouseInput input, double dx, double dy) {
        return bar.drag(input, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // One wheel notch scrolls SCROLL_RATE pixels.
        bar.scrollBy(-vertical);
        return true;
    }

    @Override
    public boolean keyPressed(KeyInput input) {
        // Arrow keys step a line at a time. Taken only when they actually move, so the key passes
        // on when the text is already at that end.
        if (!input.isUp() && !input.isDown()) {
            return false;
        }
        double before = bar.amount();
        bar.scrollBy(input.isUp() ? -1.0 : 1.0);
        return Double.compare(bar.amount(), before) != 0;
    }

    @Override
    protected void narrateWidget(Narration out) {
        out.add(Narration.Kind.TITLE, message);
    }
}
