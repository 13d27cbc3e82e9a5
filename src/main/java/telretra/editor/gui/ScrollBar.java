package telretra.editor.gui;

import net.minecraft.resources.Identifier;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.MouseInput;

/**
 * The scroll track/scroller pair, driven by a scroll amount and a wheel step.
 */
final class ScrollBar {

    static final int WIDTH = 6;

    private static final int SCROLLER_MIN_HEIGHT = 32;
    private static final int SCROLLER_MARGIN = 8;

    private static final Identifier SCROLLER = Identifier.withDefaultNamespace("widget/scroller");
    private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("widget/scroller_background");

    private final int rate;

    private double amount;
    private boolean dragging;

    private int x;
    private int top;
    private int height;
    private int contentHeight;

    ScrollBar(int rate) {
        this.rate = rate;
    }

    /**
     * Sets the track's geometry and clamps the scroll amount to fit {@code contentHeight}.
     */
    void place(int x, int top, int height, int contentHeight) {
        this.x = x;
        this.top = top;
        this.height = height;
        this.contentHeight = contentHeight;
        set(amount);
    }

    double amount() {
        return amount;
    }

    void set(double amount) {
        // Clamped to the range 0 to max, and max changes whenever place is called.
        this.amount = Math.max(0.0, Math.min(amount, max()));
    }

    int rate() {
        return rate;
    }

    /** Scrolls by whole wheel steps of {@code rate} pixels each. */
    void scrollBy(double notches) {
        set(amount + notches * rate);
    }

    /** How far the content can scroll. Zero when it all fits. */
    int max() {
        return Math.max(0, contentHeight - height);
    }

    private int scrollerHeight() {
        int c = Math.max(1, contentHeight);
        // The scroller shrinks as the content grows: a track of 100 over content of 400 gives 100
        // * 100 / 400 = 25, which is then raised to the 32 minimum. The content height is floored
        // at 1 to avoid dividing by zero.
        int fraction = (int) ((float) (height * height) / c);
        // Never taller than the track minus the margin, so it always has some room to move.
        return Math.max(SCROLLER_MIN_HEIGHT, Math.min(fraction, height - SCROLLER_MARGIN));
    }

    private int scrollerY() {
        // Maps the scroll amount onto the room the scroller has left to travel. When nothing
        // scrolls, it sits at the top.
        return max() == 0 ? top : Math.max(top, (int) amount * (height - scrollerHeight()) / max() + top);
    }

    boolean isOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX <= x + WIDTH && mouseY >= top && mouseY < top + height;
    }

    /** Draws nothing at all when there is nothing to scroll to. */
    void draw(Canvas canvas, int mouseX, int mouseY) {
        if (max() == 0) {
            return;
        }
        canvas.sprite(BACKGROUND, x, top, WIDTH, height);
        canvas.sprite(SCROLLER, x, scrollerY(), WIDTH, scrollerHeight());

        if (isOver(mouseX, mouseY)) {
            canvas.cursor(dragging ? Canvas.Cursor.RESIZE_VERTICAL : Canvas.Cursor.HAND);
        }
    }

    /** The caller owns focus; this only takes the drag. */
    boolean press(MouseInput input) {
        // A press only starts a drag when there is something to scroll to.
        dragging = max() > 0 && input.isLeft() && isOver(input.x(), input.y());
        return dragging;
    }

    boolean drag(MouseInput input, double dy) {
        if (!dragging) {
            return false;
        }
        // Dragging above or below the track snaps straight to the matching end.
        if (input.y() < top) {
            set(0.0);
        } else if (input.y() > top + height) {
            set(max());
        } else {
            // One pixel of mouse maps to this many pixels of content, so a tall list does not
            // crawl when the bar is grabbed and a short one does not jump.
            double unit = Math.max(1, max());
            // With max 300, a track of 100 and a scroller of 32: 300 / 68 gives about 4.4 content
            // pixels per mouse pixel. The scale is floored at 1.
            double scale = Math.max(1.0, unit / (height - scrollerHeight()));
            set(amount + dy * scale);
        }
        return true;
    }

    boolean release() {
        boolean was = dragging;
        dragging = false;
        // Reports whether this release ended a drag, so only a release that was in use gets
        // consumed.
        return was;
    }
}
