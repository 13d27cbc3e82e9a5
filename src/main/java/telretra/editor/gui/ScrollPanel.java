package telretra.editor.gui;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Bounds;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.FocusMove;
import telretra.compat.canvas.Host;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.Narration;
import telretra.compat.canvas.TelretraWidget;

/**
 * A clipped viewport of fixed height over a {@link LinearBox}, with a {@link ScrollBar} beside
 * it. The wheel, a drag of the bar and the arrow keys scroll it; Tab and the arrows move the
 * focus through the box's children, scrolling the focused one into view. The panel is as wide as
 * its content (at least its minimum width) plus ten units for the bar.
 */
public final class ScrollPanel extends AbstractTelretraWidget {

    /** Space between the content and the bar; with the bar's own width, the ten units callers keep. */
    private static final int BAR_GAP = 4;
    private static final int SCROLL_RATE = 20;

    private final ScrollBar bar = new ScrollBar(SCROLL_RATE);
    private LinearBox content;
    private int minWidth;
    /** The child holding the focus, or the one that held it last. */
    private @Nullable TelretraWidget current;
    /** The child that takes the focus when the panel gets it without a key move. */
    private @Nullable TelretraWidget preferred;

    public ScrollPanel(LinearBox content, int height) {
        // Width starts at 0 because width() is worked out from the content.
        super(0, 0, 0, height);
        this.content = content;
        layout();
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
        layout();
    }

    private int contentWidth() {
        return Math.max(minWidth, content.width());
    }

    @Override
    public int width() {
        // Content 120 wide with a minimum of 150 gives 150, plus the gap and the bar.
        return contentWidth() + BAR_GAP + ScrollBar.WIDTH;
    }

    /** Places the panel's top-left corner. */
    public void arrange(int x, int y) {
        setPosition(x, y);
        layout();
    }

    private void layout() {
        // Placing the bar clamps the scroll to the content's current height.
        bar.place(x() + contentWidth() + BAR_GAP, y(), height(), content.height());
        // The content moves up by the scroll amount; the cast drops any fraction.
        content.place(x(), y() - (int) bar.amount());
    }

    public double scroll() {
        return bar.amount();
    }

    /** Clamped to the content; call it after {@link #arrange}. */
    public void setScroll(double scroll) {
        // The first layout lets the bar clamp against the current content height. The second moves
        // the content to the new scroll.
        layout();
        bar.set(scroll);
        layout();
    }

    /** Replaces the content in place; the focus and the preferred child are dropped. */
    public void setContent(LinearBox content) {
        // Unfocused before the swap, so no leaf of the old content is left focused.
        TelretraWidget was = current;
        if (was != null) {
            was.setFocused(false, null);
        }
        current = null;
        preferred = null;
        this.content = content;
        content.attach(host());
        layout();
    }

    /** Gives the child the focus at once and scrolls it into view. */
    public void focus(TelretraWidget child) {
        // Leaves are flattened, so focused children inside nested rows are cleared too.
        for (TelretraWidget leaf : content.leaves()) {
            if (leaf != child && leaf.isFocused()) {
                leaf.setFocused(false, null);
            }
        }
        current = child;
        child.setFocused(true, null);
        reveal(child);
    }

    /** The child that takes the focus when the panel is focused by a click or by code. */
    public void preferFocus(TelretraWidget child) {
        preferred = child;
    }

    /** True while the panel or any of its children has the focus. */
    @Override
    public boolean isFocused() {
        TelretraWidget child = current;
        return super.isFocused() || child != null && child.isFocused();
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    @Override
    public boolean offerFocus(FocusMove move) {
        // Tab skips a panel with nothing to focus and nothing to scroll.
        return super.offerFocus(move) && (!focusable().isEmpty() || bar.max() > 0);
    }

    @Override
    public void setFocused(boolean focused, @Nullable FocusMove via) {
        super.setFocused(focused, via);
        TelretraWidget child = current;
        if (!focused) {
            if (child != null) {
                child.setFocused(false, null);
            }
            return;
        }
        List<TelretraWidget> leaves = focusable();
        if (leaves.isEmpty()) {
            return;
        }
        TelretraWidget target;
        // A click or code returns to the last child, then the preferred one, then the first. A key
        // move enters from the end it came from.
        if (via == null) {
            target = child != null && leaves.contains(child) ? child
                    : preferred != null && leaves.contains(preferred) ? preferred : leaves.getFirst();
        } else {
            target = backwards(via) ? leaves.getLast() : leaves.getFirst();
        }
        current = target;
        target.setFocused(true, via);
        reveal(target);
    }

    private static boolean backwards(FocusMove move) {
        return move == FocusMove.PREVIOUS || move == FocusMove.UP || move == FocusMove.LEFT;
    }

    private List<TelretraWidget> focusable() {
        // Each leaf is asked as if for a forward move, to see whether it can take the focus now.
        return content.leaves().stream().filter(leaf -> leaf.offerFocus(FocusMove.NEXT)).toList();
    }

    /** Scrolls the least that shows the whole child, or its top when it is taller than the view. */
    private void reveal(TelretraWidget child) {
        // Laid out first so the child's bounds reflect the current scroll. With a 100-high view, a
        // child at -30 scrolls by -30, and one from 90 to 130 scrolls by 30.
        layout();
        Bounds shown = child.bounds();
        int top = shown.y() - y();
        int bottom = top + shown.height();
        if (top < 0 || shown.height() > height()) {
            bar.set(bar.amount() + top);
        } else if (bottom > height()) {
            bar.set(bar.amount() + bottom - height());
        }
        layout();
    }

    private boolean inView(double pointX, double pointY) {
        // The bar's strip is excluded, and the right and bottom edges are outside.
        return pointX >= x() && pointX < x() + contentWidth() && pointY >= y() && pointY < bottom();
    }

    @Override
    public void attach(Host host) {
        super.attach(host);
        content.attach(host);
    }

    @Override
    protected void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        layout();
        // Only the content is clipped. The bar is drawn afterwards, outside the clip.
        canvas.clip(x(), y(), x() + contentWidth(), bottom());
        content.render(canvas, mouseX, mouseY, partialTick);
        canvas.unclip();
        bar.draw(canvas, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseInput input) {
        // The bar comes first, so a press on it never reaches the content.
        if (bar.press(input)) {
            return true;
        }
        if (!inView(input.x(), input.y())) {
            return false;
        }
        if (content.mouseClicked(input)) {
            TelretraWidget hit = content.clicked();
            // A click focuses the hit child only when it accepts focus.
            if (hit != null && hit.offerFocus(FocusMove.NEXT)) {
                focus(hit);
            }
            return true;
        }
        // A left click on the panel's empty space is still taken, so it does not fall through.
        return input.isLeft();
    }

    @Override
    public boolean mouseReleased(MouseInput input) {
        // The bar is released before the content is asked, so a bar drag always ends.
        boolean dragged = bar.release();
        return content.mouseReleased(input) || dragged;
    }

    @Override
    public boolean mouseDragged(MouseInput input, double dx, double dy) {
        if (bar.drag(input, dy)) {
            layout();
            return true;
        }
        return content.mouseDragged(input, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double pointX, double pointY, double horizontal, double vertical) {
        if (content.mouseScrolled(pointX, pointY, horizontal, vertical)) {
            return true;
        }
        // Negated, so a positive wheel amount moves toward the top.
        bar.scrollBy(-vertical);
        layout();
        // Returns false for a panel with nothing to scroll, so the wheel passes on.
        return bar.max() > 0;
    }

    @Override
    public boolean keyPressed(KeyInput input) {
        TelretraWidget child = current;
        // The focused child gets the key first. Revealed again because the key may have changed
        // its size or place.
        if (child != null && child.isFocused() && child.keyPressed(input)) {
            reveal(child);
            return true;
        }
        // Tab gives 1 and Shift+Tab -1; Down or Right give 1, Up or Left -1; any other key gives
        // 0.
        int step = input.isCycleFocus() ? input.hasShiftDown() ? -1 : 1
                : input.isDown() || input.isRight() ? 1
                : input.isUp() || input.isLeft() ? -1 : 0;
        // Ctrl+Tab belongs to the tab bar, not to the panel.
        if (step == 0 || input.hasControlDown()) {
            return false;
        }
        List<TelretraWidget> leaves = focusable();
        int at = child == null ? -1 : leaves.indexOf(child);
        // With no current child, the first leaf is used going forward and the last going back. At
        // either end there is no wrap: the index falls outside the list.
        int next = at < 0 ? (step > 0 ? 0 : leaves.size() - 1) : at + step;
        if (next >= 0 && next < leaves.size()) {
            FocusMove move = input.isCycleFocus() ? step > 0 ? FocusMove.NEXT : FocusMove.PREVIOUS
                    : input.isDown() ? FocusMove.DOWN : input.isUp() ? FocusMove.UP
                    : input.isRight() ? FocusMove.RIGHT : FocusMove.LEFT;
            if (child != null) {
                child.setFocused(false, null);
            }
            current = leaves.get(next);
            leaves.get(next).setFocused(true, move);
            reveal(leaves.get(next));
            return true;
        }
        // With no child that way, the up and down arrows scroll what is left of the content.
        if (input.isUp() || input.isDown()) {
            double before = bar.amount();
            bar.scrollBy(step);
            layout();
            // True only when the scroll actually moved, so at the top or bottom the key passes on.
            return Double.compare(bar.amount(), before) != 0;
        }
        return false;
    }

    @Override
    protected void narrateWidget(Narration out) {
        TelretraWidget child = current;
        if (child != null && child.isFocused()) {
            child.narrate(out);
        }
    }
}
