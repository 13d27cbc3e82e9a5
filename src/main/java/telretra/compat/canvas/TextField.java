/*
 * Wraps a single EditBox and exposes only its value, narration, horizontal placement and
 * visibility; the raw box stays package-visible so TelretraScreen can register it directly.
 */
package telretra.compat.canvas;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class TextField {
    private final EditBox box;

    public TextField(Font font, int x, int y, int width, int height, Component narration, int maxLength, Consumer<String> onChange) {
        box = new EditBox(font, x, y, width, height, narration);
        box.setMaxLength(maxLength);
        box.setResponder(onChange);
        // Fields start hidden, so the owner must call setVisible(true) before the box is drawn.
        box.setVisible(false);
    }

    EditBox box() {
        return box;
    }

    public String getValue() {
        return box.getValue();
    }

    public void setValue(String value) {
        box.setValue(value);
    }

    public void setNarration(Component narration) {
        box.setMessage(narration);
    }

    public void setHorizontal(int x, int width) {
        box.setX(x);
        box.setWidth(width);
    }

    public void setVisible(boolean visible) {
        box.setVisible(visible);
    }
}
