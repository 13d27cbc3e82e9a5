package telretra.editor.gui;

import java.util.ArrayList;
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
 * A column or row of widgets, each placed after the one before it with the box's spacing. A box
 * is itself a widget, so a row can sit inside a column. It draws its children and hands them the
 * input; a {@link ScrollPanel} moves the keyboard focus through them.
 */
public final class LinearBox implements TelretraWidget {

    private final boolean vertical;
    private final List<Slot> slots = new ArrayList<>();
    private int spacing;
    private int x;
    private int y;
    private @Nullable Host host;
    /** The child that took the last click, which receives the drag and the release. */
    private @Nullable TelretraWidget pressed;

    /** A child with its offset across the box and its extra space before it along the box. */
    private record Slot(TelretraWidget widget, int indent, int before) {}

    private LinearBox(boolean vertical) {
        this.vertical = vertical;
    }

    public static LinearBox vertical() {
        return new LinearBox(true);
    }

    public static LinearBox horizontal() {
        return new LinearBox(false);
    }

    public LinearBox spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public <T extends TelretraWidget> T add(T widget) {
        return add(widget, 0, 0);
    }

    /** Adds a child with {@code before} units of extra space ahead of it. */
    public <T extends TelretraWidget> T add(T widget, int before) {
        return add(widget, 0, before);
    }

    /**
     * Adds a child moved {@code indent} units across the box (right in a column, down in a row),
     * with {@code before} units of extra space ahead of it.
     */
    public <T extends TelretraWidget> T add(T widget, int indent, int before) {
        slots.add(new Slot(widget, indent, before));
        // A child added after the box was attached gets the host at once. Earlier children get it
        // through attach.
        Host attached = host;
        if (attached != null) {
            widget.attach(attached);
        }
        return widget;
    }

    /** Moves the box and lays its children out from there. */
    void place(int left, int top) {
        x = left;
        y = top;
        int along = 0;
        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            // Spacing goes only between children, never before the first. With spacing 4 and two
            // children 20 high, the second 2 units before, the second sits at 26 and the box ends
            // at 46.
            along += slot.before() + (i > 0 ? spacing : 0);
            Bounds size = slot.widget().bounds();
            int childX = vertical ? left + slot.indent() : left + along;
            int childY = vertical ? top + along : top + slot.indent();
            // Only boxes and AbstractTelretraWidget subclasses are moved. Any other widget keeps
            // its own position.
            move(slot.widget(), childX, childY);
            along += vertical ? size.height() : size.width();
        }
    }

    private static void move(TelretraWidget widget, int left, int top) {
        if (widget instanceof LinearBox box) {
            box.place(left, top);
        } else if (widget instanceof AbstractTelretraWidget plain) {
            plain.setPosition(left, top);
        }
    }

    /** The widgets that can hold focus, nested rows opened up, in order. */
    List<TelretraWidget> leaves() {
        List<TelretraWidget> leaves = new ArrayList<>();
        for (Slot slot : slots) {
            // Nested boxes never appear in the result themselves, only their children.
            if (slot.widget() instanceof LinearBox box) {
                leaves.addAll(box.leaves());
            } else {
                leaves.add(slot.widget());
            }
        }
        return leaves;
    }

    public int width() {
        return extent(false);
    }

    public int height() {
        return extent(true);
    }

    private int extent(boolean down) {
        int along = 0;
        int across = 0;
        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            Bounds size = slot.widget().bounds();
            along += slot.before() + (i > 0 ? spacing : 0) + (vertical ? size.height() : size.width());
            // Across the box, the size is the largest child extent plus its indent.
            across = Math.max(across, slot.indent() + (vertical ? size.width() : size.height()));
        }
        // For a column, the height is the sum along and the width is the widest child; for a row,
        // the other way round.
        return down == vertical ? along : across;
    }

    @Override
    public Bounds bounds() {
        // Worked out afresh from the children on every call.
        return new Bounds(x, y, width(), height());
    }

    @Override
    public void attach(Host host) {
        this.host = host;
        slots.forEach(slot -> slot.widget().attach(host));
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public void render(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        // Laid out again each frame, since a child may have changed size since the last one.
        place(x, y);
        for (Slot slot : slots) {
            if (slot.widget().isVisible()) {
                slot.widget().render(canvas, mouseX, mouseY, partialTick);
            }
        }
    }

    @Override
    public boolean isMouseOver(double pointX, double pointY) {
        return bounds().contains(pointX, pointY);
    }

    @Override
    public boolean mouseClicked(MouseInput input) {
        for (Slot slot : slots) {
            TelretraWidget child = slot.widget();
            // The first child in order that is under the point and takes the click wins. Later
            // children are not asked.
            if (child.isMouseOver(input.x(), input.y()) && child.mouseClicked(input)) {
                pressed = child;
                return true;
            }
        }
        // Cleared on a miss, so a later drag or release cannot reach a child the click passed
        // over.
        pressed = null;
        return false;
    }

    /** The child, or nested child, that took the last click; null when none did. */
    @Nullable TelretraWidget clicked() {
        // Follows nested boxes down to the widget that actually took the click.
        return pressed instanceof LinearBox box ? box.clicked() : pressed;
    }

    @Override
    public boolean mouseReleased(MouseInput input) {
        // Goes to the pressing child wherever the pointer is now.
        TelretraWidget child = pressed;
        return child != null && child.mouseReleased(input);
    }

    @Override
    public boolean mouseDragged(MouseInput input, double dx, double dy) {
        TelretraWidget child = pressed;
        return child != null && child.mouseDragged(input, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double pointX, double pointY, double horizontal, double vertical) {
        for (Slot slot : slots) {
            TelretraWidget child = slot.widget();
            if (child.isMouseOver(pointX, pointY) && child.mouseScrolled(pointX, pointY, horizontal, vertical)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyInput input) {
        // Only the first focused leaf is asked, and its answer is returned even when it declines.
        for (TelretraWidget leaf : leaves()) {
            if (leaf.isFocused()) {
                return leaf.keyPressed(input);
            }
        }
        return false;
    }

    /** A box takes no focus itself; its children do. */
    @Override
    public boolean offerFocus(FocusMove move) {
        return false;
    }

    @Override
    public void setFocused(boolean focused, @Nullable FocusMove via) {
        // Only losing focus spreads to the children. Gaining it is handled by the ScrollPanel.
        if (!focused) {
            leaves().forEach(leaf -> leaf.setFocused(false, null));
        }
    }

    @Override
    public boolean isFocused() {
        return leaves().stream().anyMatch(TelretraWidget::isFocused);
    }

    @Override
    public NarrationPriority narrationPriority() {
        return isFocused() ? NarrationPriority.FOCUSED : NarrationPriority.NONE;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void narrate(Narration out) {
        for (TelretraWidget leaf : leaves()) {
            if (leaf.isFocused()) {
                leaf.narrate(out);
                return;
            }
        }
    }
}
