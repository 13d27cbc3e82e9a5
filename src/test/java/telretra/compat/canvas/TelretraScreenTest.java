/*
 * Checks that a TelretraScreen subclass installed on the game client receives keys, typed
 * characters and clicks, draws its widgets and moves focus between them. Each test builds a Screen
 * around a list of Widget instances, installs it with client.gui.setScreen, sends events through
 * the installed screen, and then reads back what Screen and the widgets recorded. The client and
 * its current screen are shared across tests, so close clears the screen after each one.
 */
package telretra.compat.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.InputQuirks;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class TelretraScreenTest {

    /**
     * Minecraft.getInstance returns the one client object, so whatever screen one test installs
     * stays on it until close runs.
     */
    private final Minecraft client = Minecraft.getInstance();

    @AfterEach
    void close() {
        // Clearing here keeps a screen left open by a failed test from receiving the next test's
        // events.
        client.gui.setScreen(null);
    }

    @Test
    void openScreenTakesKeysAndTyping() {
        var screen = new Screen(List.of());
        client.gui.setScreen(screen);

        // S with scancode 31 and the edit-shortcut modifier; the test expects the KeyInput that
        // reaches Screen.keyPressed to report control down and shift up.
        assertTrue(client.gui.screen().keyPressed(new KeyEvent(GLFW.GLFW_KEY_S, 31, InputQuirks.EDIT_SHORTCUT_KEY_MODIFIER)));
        assertTrue(client.gui.screen().charTyped(new CharacterEvent('x', 0)));
        // The S press is the only recorded key, because Screen.keyPressed stores every key except
        // Escape and focus cycling.
        var key = screen.keys.get(0);
        assertEquals(GLFW.GLFW_KEY_S, key.key());
        assertEquals(31, key.scancode());
        assertTrue(key.hasControlDown());
        assertFalse(key.hasShiftDown());
        // Characters are stored as int code points, hence the cast of 'x'.
        assertEquals(List.of((int) 'x'), screen.typed);

        // An ignored key skips the screen's own handling, so Escape leaves it open; otherwise
        // Escape falls through and closes it.
        screen.ignore = true;
        assertFalse(screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 1, 0)));
        assertSame(screen, client.gui.screen());
        screen.ignore = false;
        // Screen.keyPressed returns false for Escape, and the test expects the screen to report
        // the key handled and close anyway, leaving the client with no screen.
        assertTrue(screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 1, 0)));
        assertNull(client.gui.screen());
    }

    @Test
    void widgetsDrawTakeClicksAndFocus() {
        // Widget order is focus order: run, then shy, then hidden. Only shy refuses focus.
        var run = new Widget("Run", new Bounds(10, 20, 40, 12), true);
        var shy = new Widget("Shy", new Bounds(60, 20, 40, 12), false);
        var hidden = new Widget("Hidden", new Bounds(110, 20, 40, 12), true);
        // Not visible, so it is left out of the drawn frame below.
        hidden.visible = false;
        client.gui.setScreen(new Screen(List.of(run, shy, hidden)));

        // Renders one frame and returns the extractor holding what was drawn.
        GuiGraphicsExtractor frame = client.gui.frame(0, 0);
        // Each label sits two units in from its box corner: Run at (10 + 2, 20 + 2) and Shy at (60
        // + 2, 20 + 2). Hidden draws nothing.
        assertEquals(List.of(new GuiGraphicsExtractor.Text(12, 22, "Run"), new GuiGraphicsExtractor.Text(62, 22, "Shy")),
                frame.texts());
        assertEquals("Run  Shy\n", frame.print());

        // A hidden widget still takes input, and a click focuses without a move.
        assertTrue(client.gui.screen().mouseClicked(new MouseButtonEvent(115, 25, 0, 0), false));
        // The point (115, 25) lies in hidden's box starting at (110, 20), so hidden takes the
        // click even though it is not drawn.
        assertEquals(1, hidden.clicks);
        assertTrue(hidden.focused);
        // Focus given by a click reaches setFocused with a null move.
        assertNull(hidden.via);

        // Tab skips the widget that refuses focus and tells the next one how focus came.
        assertTrue(client.gui.screen().keyPressed(new KeyEvent(GLFW.GLFW_KEY_TAB, 15, 0)));
        // Tab forward from hidden, the last widget, wraps round to run, the first.
        assertFalse(hidden.focused);
        assertTrue(run.focused);
        assertEquals(FocusMove.NEXT, run.via);
        // Shift-Tab back from run reaches shy first; shy refuses through offerFocus, so focus
        // wraps on to hidden.
        assertTrue(client.gui.screen().keyPressed(new KeyEvent(GLFW.GLFW_KEY_TAB, 15, GLFW.GLFW_MOD_SHIFT)));
        assertTrue(hidden.focused);
        assertEquals(FocusMove.PREVIOUS, hidden.via);
        assertFalse(shy.focused);
    }

    /**
     * Adds its widgets in init and records every key and code point it is given, except for the
     * keys it passes back to the base screen.
     */
    private static final class Screen extends TelretraScreen {
        private final List<Widget> widgets;
        final List<KeyInput> keys = new ArrayList<>();
        final List<Integer> typed = new ArrayList<>();
        boolean ignore;

        Screen(List<Widget> widgets) {
            super(Component.literal("Test"));
            this.widgets = widgets;
        }

        @Override
        protected void init() {
            // The list order here sets the Tab order checked above.
            widgets.forEach(this::add);
        }

        @Override
        protected boolean keyPressed(KeyInput key) {
            // With ignore set, the screen's own key handling is skipped.
            if (ignore) return ignoreKey();
            // Returning false for Escape and focus-cycling keys lets the base screen close itself
            // or move focus; without it Tab would never reach the widgets.
            if (key.key() == GLFW.GLFW_KEY_ESCAPE || key.isCycleFocus()) return false;
            keys.add(key);
            return true;
        }

        @Override
        protected boolean charTyped(int codepoint, int mods) {
            // Every code point is taken and the modifiers are dropped.
            typed.add(codepoint);
            return true;
        }
    }

    /** A labelled box that counts clicks and remembers how focus came. */
    private static final class Widget implements TelretraWidget {
        private final String label;
        private final Bounds bounds;
        private final boolean takesFocus;
        /**
         * Read through isVisible; a hidden widget still answers isMouseOver, so it still takes
         * clicks.
         */
        boolean visible = true;
        boolean focused;
        /**
         * Null when focus came by a click or when focus was removed.
         */
        @Nullable FocusMove via;
        int clicks;

        Widget(String label, Bounds bounds, boolean takesFocus) {
            this.label = label;
            this.bounds = bounds;
            this.takesFocus = takesFocus;
        }

        @Override
        public void attach(Host host) {
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public void render(Canvas canvas, int mouseX, int mouseY, float partialTick) {
            // Two units in from the box's corner, which are the positions the frame assertion
            // expects.
            canvas.text(canvas.font(), label, bounds.x() + 2, bounds.y() + 2, -1, false);
        }

        @Override
        public boolean isMouseOver(double x, double y) {
            // The hit test the screen uses to route a click to this widget.
            return bounds.contains(x, y);
        }

        @Override
        public boolean mouseClicked(MouseInput input) {
            // Claims every click, so the screen's mouseClicked reports true.
            clicks++;
            return true;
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
        public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
            return false;
        }

        @Override
        public boolean keyPressed(KeyInput input) {
            return false;
        }

        @Override
        public boolean offerFocus(FocusMove move) {
            // The answer does not depend on the direction of the move.
            return takesFocus;
        }

        @Override
        public void setFocused(boolean focused, @Nullable FocusMove via) {
            // Both fields are overwritten on every call, including when focus is removed.
            this.focused = focused;
            this.via = via;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }

        @Override
        public Bounds bounds() {
            return bounds;
        }

        @Override
        public NarrationPriority narrationPriority() {
            // Only a focused widget asks to be narrated.
            return focused ? NarrationPriority.FOCUSED : NarrationPriority.NONE;
        }

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public void narrate(Narration out) {
            out.add(Narration.Kind.TITLE, Component.literal(label));
        }
    }
}
