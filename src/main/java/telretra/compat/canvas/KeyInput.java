package telretra.compat.canvas;

import org.lwjgl.glfw.GLFW;

/**
 * A key press in GLFW codes; {@code shortcutMask} is the platform's edit-shortcut modifier (Ctrl,
 * or Cmd on macOS).
 */
public record KeyInput(int key, int scancode, int modifiers, int shortcutMask) {
    public boolean hasShiftDown() {
        // Tests the GLFW shift bit alone; other modifiers held at the same time do not matter.
        return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    /** Whether the edit-shortcut modifier is held. */
    public boolean hasControlDown() {
        // Tests the mask passed in, not GLFW control, so Cmd counts on macOS.
        return (modifiers & shortcutMask) != 0;
    }

    /** Enter, keypad Enter or Space: the keys that press a button. */
    public boolean isSelection() {
        // Keypad Enter is a separate GLFW key, so it is listed on its own.
        return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE;
    }

    public boolean isUp() {
        return key == GLFW.GLFW_KEY_UP;
    }

    public boolean isDown() {
        return key == GLFW.GLFW_KEY_DOWN;
    }

    public boolean isLeft() {
        return key == GLFW.GLFW_KEY_LEFT;
    }

    public boolean isRight() {
        return key == GLFW.GLFW_KEY_RIGHT;
    }

    /**
     * Tab alone; hasShiftDown then tells NEXT from PREVIOUS.
     */
    public boolean isCycleFocus() {
        return key == GLFW.GLFW_KEY_TAB;
    }
}
