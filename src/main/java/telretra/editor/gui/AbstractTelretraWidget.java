package telretra.editor.gui;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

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
 * The common state of a Telretra widget: bounds, active and visible flags, focus, hover and an
 * optional tooltip. Subclasses draw in {@link #renderWidget} and take the input they need.
 */
public abstract class AbstractTelretraWidget implements TelretraWidget {

    /** Tooltip lines wrap at this width, as vanilla tooltips do. */
    private static final int TOOLTIP_WIDTH = 170;

    private int x;
    private int y;
    private int width;
    private int height;
    private boolean active = true;
    private boolean visible = true;
    private boolean focused;
    private boolean hovered;
    private @Nullable Component tooltip;
    private @Nullable Component tooltipNarration;
    /** Plays nothing until the screen attaches its host. */
    private Host host = () -> {};

    protected AbstractTelretraWidget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public void attach(Host host) {
        this.host = host;
    }

    protected Host host() {
        return host;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * These are the x + width and y + height edges, matching bounds().
     */
    public int right() {
        return x() + width();
    }

    public int bottom() {
        return y() + height();
    }

    @Override
    public Bounds bounds() {
        return new Bounds(x(), y(), width(), height());
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /** Whether keyboard navigation may stop here; plain widgets are skipped. */
    public boolean isFocusable() {
        return false;
    }

    @Override
    public boolean offerFocus(FocusMove move) {
        // Navigation stops here only if the widget is focusable, active and visible. An inactive
        // or hidden widget is skipped.
        return isFocusable() && active && visible;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    @Override
    public void setFocused(boolean focused, @Nullable FocusMove via) {
        // The move that brought focus is ignored here. Subclasses may override to use it.
        this.focused = focused;
    }

    public boolean isHovered() {
        return hovered;
    }

    public boolean isHoveredOrFocused() {
        return hovered || focused;
    }

    @Override
    public boolean isMouseOver(double pointX, double pointY) {
        // A hidden widget never reports the mouse over it, whatever its bounds.
        return visible && isInside(pointX, pointY);
    }

    /** The hit area; the bounds unless a subclass narrows or widens it. */
    protected boolean isInside(double pointX, double pointY) {
        return bounds().contains(pointX, pointY);
    }

    /** A null tooltip removes it. */
    public void setTooltip(@Nullable Component tooltip) {
        this.tooltip = tooltip;
        // The one-argument form also resets any separate narration set earlier, so the narrator
        // reads the tooltip itself.
        this.tooltipNarration = tooltip;
    }

    /** A tooltip that the narrator reads as {@code narration} instead of its own text. */
    public void setTooltip(Component tooltip, Component narration) {
        this.tooltip = tooltip;
        this.tooltipNarration = narration;
    }

    @Override
    public void render(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        // A point clipped away by an ancestor's scissor does not hover the widget.
        hovered = canvas.contains(mouseX, mouseY) && isInside(mouseX, mouseY);
        renderWidget(canvas, mouseX, mouseY, partialTick);
        Component shown = tooltip;
        // Focus shows the tooltip only under keyboard navigation, so focus from a mouse click does
        // not keep it up.
        boolean keyed = focused && canvas.keyboardNavigation();
        if (shown != null && (hovered || keyed)) {
            // The tooltip is wrapped to lines of at most TOOLTIP_WIDTH before it is drawn.
            List<FormattedCharSequence> lines = canvas.font().split(shown, TOOLTIP_WIDTH);
            canvas.widgetTooltip(canvas.font(), lines, bounds(), mouseX, mouseY, hovered, keyed);
        }
    }

    protected abstract void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick);

    @Override
    public boolean mouseClicked(MouseInput input) {
        // These defaults return false, so the input passes on to other widgets.
        return false;
    }

    @Override
    public boolean mouseReleased(MouseInput input) {
        return false;
    }

    @Override
    public boolean mouseDragged(MouseInput input, double dx, double dy) {
        return false;
    }

    @Override
    public boolean mouseScrolled(double pointX, double pointY, double horizontal, double vertical) {
        return false;
    }

    @Override
    public boolean keyPressed(KeyInput input) {
        return false;
    }

    @Override
    public NarrationPriority narrationPriority() {
        // Focus outranks hover when both hold.
        return focused ? NarrationPriority.FOCUSED : hovered ? NarrationPriority.HOVERED : NarrationPriority.NONE;
    }

    @Override
    public void narrate(Narration out) {
        narrateWidget(out);
        Component said = tooltipNarration;
        // An empty narration adds no hint, so a blank tooltip is not read aloud.
        if (said != null && !said.getString().isEmpty()) {
            out.add(Narration.Kind.HINT, said);
        }
    }

    /** What the narrator says about the widget itself; nothing by default. */
    protected void narrateWidget(Narration out) {
    }
}
