/*
 * Converts between Minecraft's key and mouse event records and Telretra's KeyInput and MouseInput,
 * copying fields one to one.
 */
package telretra.compat.canvas;

import net.minecraft.client.input.InputQuirks;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

final class Inputs {
    private Inputs() {
    }

    static KeyInput key(KeyEvent event) {
        // KeyInput also records InputQuirks.EDIT_SHORTCUT_KEY_MODIFIER, which event() drops when
        // converting back.
        return new KeyInput(event.key(), event.scancode(), event.modifiers(), InputQuirks.EDIT_SHORTCUT_KEY_MODIFIER);
    }

    static KeyEvent event(KeyInput input) {
        return new KeyEvent(input.key(), input.scancode(), input.modifiers());
    }

    static MouseInput mouse(MouseButtonEvent event) {
        return new MouseInput(event.x(), event.y(), event.button(), event.modifiers());
    }
}
