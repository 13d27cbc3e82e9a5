package telretra.compat.canvas;

import org.jspecify.annotations.Nullable;

/** A widget free of vanilla types; a TelretraScreen bridges it into the vanilla screen. */
public interface TelretraWidget {
    /** Called once, before the widget is first drawn or given input. */
    void attach(Host host);

    /** A hidden widget is not drawn but still receives input and narration. */
    boolean isVisible();

    void render(Canvas canvas, int mouseX, int mouseY, float partialTick);

    /**
     * x and y are in GUI units, as in MouseInput.
     */
    boolean isMouseOver(double x, double y);

    boolean mouseClicked(MouseInput input);

    boolean mouseReleased(MouseInput input);

    boolean mouseDragged(MouseInput input, double dx, double dy);

    /**
     * x and y are in GUI units; horizontal and vertical are the scroll amounts on each axis.
     */
    boolean mouseScrolled(double x, double y, double horizontal, double vertical);

    boolean keyPressed(KeyInput input);

    /** False makes keyboard navigation skip the widget for this move. */
    boolean offerFocus(FocusMove move);

    /** {@code via} is the move that brought focus; null for a click, code, or a loss of focus. */
    void setFocused(boolean focused, @Nullable FocusMove via);

    boolean isFocused();

    /**
     * In GUI units; see Bounds.contains for which edges count as inside.
     */
    Bounds bounds();

    /**
     * How urgently the narrator should read this widget at the moment.
     */
    NarrationPriority narrationPriority();

    boolean isActive();

    void narrate(Narration out);

    /** How urgently the narrator should read the widget. */
    enum NarrationPriority {
        /**
         * Declared from most to least urgent.
         */
        FOCUSED,
        HOVERED,
        NONE
    }
}
