/*
 * Forwards each vanilla render, input, focus and narration callback to one TelretraWidget,
 * converting events through Inputs and drawing through a fresh GuiCanvas each frame. Focus
 * navigation works in two steps: nextFocusPath turns the navigation event into a FocusMove and
 * asks the widget whether it accepts focus, and if it does, the move is held until
 * setFocused(true) passes it on. A mouse click clears any held move, so if focus follows a click,
 * the widget receives a null move.
 */
package telretra.compat.canvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Adapts one TelretraWidget to vanilla rendering, input, focus and narration; every adapter shares
 * the single HOST, which only plays the button click sound.
 */
final class WidgetAdapter implements Renderable, GuiEventListener, NarratableEntry {
    /**
     * Resolves the client's sound manager at call time, so the constant can be built before any
     * client instance is queried.
     */
    static final Host HOST = () -> AbstractWidget.playButtonClickSound(Minecraft.getInstance().getSoundManager());

    private final TelretraWidget widget;
    private final int tabGroup;
    /**
     * Move from the last accepted focus offer, waiting to be handed over when focus arrives; null
     * means no move is known.
     */
    private @Nullable FocusMove pending;
    /**
     * True between an accepted offer and the matching setFocused(true); while it is set, a
     * setFocused(false) keeps pending instead of dropping it.
     */
    private boolean offered;

    WidgetAdapter(TelretraWidget widget, int tabGroup) {
        this.widget = widget;
        this.tabGroup = tabGroup;
    }

    @Override
    public int getTabOrderGroup() {
        return tabGroup;
    }

    TelretraWidget widget() {
        return widget;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        // Only drawing is gated on visibility; input callbacks still reach an invisible widget.
        if (widget.isVisible()) widget.render(new GuiCanvas(graphics), mx, my, partialTick);
    }

    @Override
    public boolean isMouseOver(double mx, double my) {
        return widget.isMouseOver(mx, my);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        pending = null;
        return widget.mouseClicked(Inputs.mouse(event));
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return widget.mouseReleased(Inputs.mouse(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return widget.mouseDragged(Inputs.mouse(event), dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        return widget.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return widget.keyPressed(Inputs.key(event));
    }

    @Override
    public @Nullable ComponentPath nextFocusPath(FocusNavigationEvent navigationEvent) {
        var move = move(navigationEvent);
        // A refusal clears both fields so a stale move cannot reach a later setFocused, and
        // returning null lets navigation move on to other elements.
        if (!widget.offerFocus(move)) {
            pending = null;
            offered = false;
            return null;
        }
        pending = move;
        offered = true;
        return ComponentPath.leaf(this);
    }

    /**
     * Tab forward gives NEXT and backward gives PREVIOUS, arrows map to the same direction, and
     * any other navigation event falls back to NEXT.
     */
    private static FocusMove move(FocusNavigationEvent event) {
        if (event instanceof FocusNavigationEvent.TabNavigation tab) return tab.forward() ? FocusMove.NEXT : FocusMove.PREVIOUS;
        if (event instanceof FocusNavigationEvent.ArrowNavigation arrow) return switch (arrow.direction()) {
            case LEFT -> FocusMove.LEFT;
            case RIGHT -> FocusMove.RIGHT;
            case UP -> FocusMove.UP;
            case DOWN -> FocusMove.DOWN;
        };
        return FocusMove.NEXT;
    }

    // The move recorded by nextFocusPath is handed to the widget once focus actually arrives.
    @Override
    public void setFocused(boolean focused) {
        // Trace: an accepted offer sets pending to RIGHT and offered to true; setFocused(true)
        // clears offered and passes RIGHT; a later setFocused(false), with offered now false,
        // clears pending and passes null.
        if (!focused && !offered) pending = null;
        if (focused) offered = false;
        widget.setFocused(focused, focused ? pending : null);
    }

    @Override
    public boolean isFocused() {
        return widget.isFocused();
    }

    @Override
    public ScreenRectangle getRectangle() {
        // A new rectangle is built from the widget's bounds on each call, so nothing is cached
        // here.
        var bounds = widget.bounds();
        return new ScreenRectangle(bounds.x(), bounds.y(), bounds.width(), bounds.height());
    }

    @Override
    public NarrationPriority narrationPriority() {
        return switch (widget.narrationPriority()) {
            case FOCUSED -> NarrationPriority.FOCUSED;
            case HOVERED -> NarrationPriority.HOVERED;
            case NONE -> NarrationPriority.NONE;
        };
    }

    @Override
    public boolean isActive() {
        return widget.isActive();
    }

    @Override
    public void updateNarration(NarrationElementOutput output) {
        widget.narrate(new Narrator(output));
    }

    /**
     * Maps Telretra narration kinds one to one onto vanilla element types; nest wraps the nested
     * output so nested entries keep the same mapping.
     */
    private record Narrator(NarrationElementOutput output) implements Narration {
        @Override
        public void add(Kind kind, Component text) {
            output.add(switch (kind) {
                case TITLE -> NarratedElementType.TITLE;
                case POSITION -> NarratedElementType.POSITION;
                case HINT -> NarratedElementType.HINT;
                case USAGE -> NarratedElementType.USAGE;
            }, text);
        }

        @Override
        public Narration nest() {
            return new Narrator(output.nest());
        }
    }
}
