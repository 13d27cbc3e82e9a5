// Plain stand-in for the host's AbstractWidget.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** A vanilla widget: a box with a message that draws itself while visible. */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
	protected int x, y, width, height;
	protected Component message;
	public boolean visible = true;
	public boolean active = true;
	private boolean focused;
	private int tabOrderGroup;

	protected AbstractWidget(int x, int y, int width, int height, Component message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	/** Sound is not played in the stand-in. */
	public static void playButtonClickSound(SoundManager sounds) {}

	protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

	public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// The host also updates the hovered state and the tooltip here before drawing; this stub
		// only draws, and only while visible.
		if (visible) extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
	}

	public void setX(int x) { this.x = x; }

	public void setWidth(int width) { this.width = width; }

	public void setMessage(Component message) { this.message = message; }

	public void setVisible(boolean visible) { this.visible = visible; }

	public void setTabOrderGroup(int group) { tabOrderGroup = group; }

	public int getTabOrderGroup() { return tabOrderGroup; }

	public boolean isMouseOver(double mx, double my) {
		return visible && active && mx >= x && my >= y && mx < x + width && my < y + height;
	}

	public void setFocused(boolean focused) { this.focused = focused; }

	public boolean isFocused() { return focused; }

	public @Nullable ComponentPath nextFocusPath(FocusNavigationEvent event) {
		// The host gives null for a widget that is already focused; this stub gives a leaf then as
		// well.
		return visible && active ? ComponentPath.leaf(this) : null;
	}

	public ScreenRectangle getRectangle() { return new ScreenRectangle(x, y, width, height); }
}
