package telretra.compat.canvas;

import org.lwjgl.glfw.GLFW;

/** A mouse button event in GUI units; buttons and modifiers are GLFW codes. */
public record MouseInput(double x, double y, int button, int modifiers) {
    public boolean isLeft() {
        return button == GLFW.GLFW_MOUSE_BUTTON_LEFT;
    }

    public boolean hasShiftDown() {
        return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public boolean hasControlDown() {
        // Tests GLFW control itself, not a platform shortcut mask as KeyInput does, so Cmd does
        // not count here.
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }
}
