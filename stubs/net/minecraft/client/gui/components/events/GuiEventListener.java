// Plain stand-in for the host's GuiEventListener.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.jspecify.annotations.Nullable;

/** Takes input on a screen; each handler returns whether it used the event. */
public interface GuiEventListener {
	default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }

	default boolean mouseReleased(MouseButtonEvent event) { return false; }

	default boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }

	default boolean mouseScrolled(double x, double y, double horizontal, double vertical) { return false; }

	default boolean keyPressed(KeyEvent event) { return false; }

	default boolean charTyped(CharacterEvent event) { return false; }

	default boolean isMouseOver(double x, double y) { return false; }

	void setFocused(boolean focused);

	boolean isFocused();

	/** The path focus takes to reach this listener, or null when it takes no focus. */
	default @Nullable ComponentPath nextFocusPath(FocusNavigationEvent event) { return null; }

	default ScreenRectangle getRectangle() { return new ScreenRectangle(0, 0, 0, 0); }

	/** Tab visits lower groups first. */
	default int getTabOrderGroup() { return 0; }
}
