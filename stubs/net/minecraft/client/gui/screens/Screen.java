// Plain stand-in for the host's Screen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A full-window GUI: its children take input (the focused one takes keys and typing), its
 * renderables draw in the order they were added. Escape closes it; Tab and the arrows move focus
 * through the children in tab-group order.
 */
public abstract class Screen implements Renderable {
	protected final Component title;
	protected Minecraft minecraft;
	protected Font font;
	public int width, height;
	private final List<GuiEventListener> children = new ArrayList<>();
	private final List<Renderable> renderables = new ArrayList<>();
	private @Nullable GuiEventListener focused;
	private boolean dragging;

	protected Screen(Component title) { this.title = title; }

	public Component getTitle() { return title; }

	/** Called when the screen is opened at the given GUI size. */
	public final void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		rebuildWidgets();
	}

	protected void init() {}

	public void tick() {}

	/** Called when the screen is closed or replaced. */
	public void removed() {}

	public void onClose() { minecraft.gui.setScreen(null); }

	protected void rebuildWidgets() {
		clearWidgets();
		init();
		setInitialFocus();
	}

	protected void clearWidgets() {
		children.clear();
		renderables.clear();
		focused = null;
	}

	protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
		renderables.add(widget);
		return addWidget(widget);
	}

	protected <T extends GuiEventListener> T addWidget(T widget) {
		children.add(widget);
		return widget;
	}

	protected void removeWidget(GuiEventListener widget) {
		children.remove(widget);
		if (widget instanceof Renderable renderable) renderables.remove(renderable);
		if (focused == widget) setFocused(null);
	}

	public List<? extends GuiEventListener> children() { return Collections.unmodifiableList(children); }

	public void setFocused(@Nullable GuiEventListener listener) {
		if (focused == listener) return;
		if (focused != null) focused.setFocused(false);
		focused = listener;
		if (listener != null) listener.setFocused(true);
	}

	/** Focuses the first focusable child when the player last used the keyboard. */
	protected void setInitialFocus() {
		if (minecraft.getLastInputType().isKeyboard()) navigate(new FocusNavigationEvent.TabNavigation(true));
	}

	protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }

	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		for (Renderable renderable : List.copyOf(renderables)) renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	public boolean keyPressed(KeyEvent event) {
		// The host closes on Escape only when shouldCloseOnEsc() allows it; this stub always
		// closes.
		if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
			onClose();
			return true;
		}
		if (focused != null && focused.keyPressed(event)) return true;
		FocusNavigationEvent move = switch (event.key()) {
			case GLFW.GLFW_KEY_TAB -> new FocusNavigationEvent.TabNavigation((event.modifiers() & GLFW.GLFW_MOD_SHIFT) == 0);
			case GLFW.GLFW_KEY_UP -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.UP);
			case GLFW.GLFW_KEY_DOWN -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.DOWN);
			case GLFW.GLFW_KEY_LEFT -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.LEFT);
			case GLFW.GLFW_KEY_RIGHT -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.RIGHT);
			default -> null;
		};
		return move != null && navigate(move);
	}

	/**
	 * Moves focus to the next child, in tab-group order, that takes it; Shift-Tab, up and left go
	 * backwards.
	 */
	private boolean navigate(FocusNavigationEvent move) {
		List<GuiEventListener> order = new ArrayList<>(children);
		order.sort(Comparator.comparingInt(GuiEventListener::getTabOrderGroup));
		// Here the arrow keys only step forward or back through the same tab order, while the host
		// picks the nearest child in that direction on screen.
		boolean forward = switch (move) {
			case FocusNavigationEvent.TabNavigation tab -> tab.forward();
			case FocusNavigationEvent.ArrowNavigation arrow ->
				arrow.direction() == ScreenDirection.DOWN || arrow.direction() == ScreenDirection.RIGHT;
		};
		if (!forward) Collections.reverse(order);
		int start = order.indexOf(focused);
		for (int i = 1; i <= order.size(); i++) {
			GuiEventListener next = order.get(Math.floorMod(start + i, order.size()));
			if (next == focused) continue;
			ComponentPath path = next.nextFocusPath(move);
			if (path != null) {
				setFocused(path.component());
				return true;
			}
		}
		return false;
	}

	public boolean charTyped(CharacterEvent event) { return focused != null && focused.charTyped(event); }

	/** The first child under the mouse that takes the click gets focus. */
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		for (GuiEventListener child : List.copyOf(children)) {
			if (child.isMouseOver(event.x(), event.y()) && child.mouseClicked(event, doubleClick)) {
				setFocused(child);
				dragging = event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT;
				return true;
			}
		}
		return false;
	}

	public boolean mouseReleased(MouseButtonEvent event) {
		dragging = false;
		return focused != null && focused.mouseReleased(event);
	}

	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		return dragging && focused != null && focused.mouseDragged(event, dx, dy);
	}

	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		for (GuiEventListener child : List.copyOf(children)) {
			if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, horizontal, vertical)) return true;
		}
		return false;
	}
}
