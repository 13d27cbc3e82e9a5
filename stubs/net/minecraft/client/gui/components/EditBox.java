// Plain stand-in for the host's EditBox.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** A one-line text field; typing appends and Backspace removes the last character. */
public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int maxLength = 32;
	private @Nullable Consumer<String> responder;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	public String getValue() { return value; }

	/** Cut to the maximum length; the responder hears of a change. */
	public void setValue(String text) {
		String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
		// Unlike the host, which calls the responder on every set, this stub returns without
		// calling it when the cut text equals the current value.
		if (next.equals(value)) return;
		value = next;
		if (responder != null) responder.accept(value);
	}

	public void setMaxLength(int length) {
		maxLength = length;
		setValue(value);
	}

	public void setResponder(Consumer<String> responder) { this.responder = responder; }

	public boolean charTyped(CharacterEvent event) {
		if (!visible || !isFocused() || Character.isISOControl(event.codepoint())) return false;
		// This stub always appends at the end; the host inserts at the cursor and replaces any
		// selection.
		setValue(value + Character.toString(event.codepoint()));
		return true;
	}

	public boolean keyPressed(KeyEvent event) {
		if (!visible || !isFocused() || event.key() != GLFW.GLFW_KEY_BACKSPACE || value.isEmpty()) return false;
		setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
		return true;
	}

	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return isMouseOver(event.x(), event.y()); }

	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		graphics.outline(x, y, width, height, -1);
		graphics.text(font, font.plainSubstrByWidth(value, width - 8), x + 4, y + (height - 8) / 2, -1, true);
	}
}
