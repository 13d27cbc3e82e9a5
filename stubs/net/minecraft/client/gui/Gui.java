// Plain stand-in for the host's Gui.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.gui.GuiLayer;

import org.jspecify.annotations.Nullable;

/** What the client shows: the HUD and its layers, the open screen and the toasts, at a fixed GUI size. */
public class Gui {
	public static final int WIDTH = 480, HEIGHT = 270;

	public final Hud hud = new Hud();
	/** HUD layers the mods registered, drawn in order under any screen. */
	public final List<GuiLayer> layers = new ArrayList<>();
	private final Minecraft minecraft;
	private final ToastManager toasts = new ToastManager();
	private @Nullable Screen screen;

	public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

	public @Nullable Screen screen() { return screen; }

	/** Closes the open screen, if any, and opens {@code next}; null leaves no screen open. */
	public void setScreen(@Nullable Screen next) {
		Screen previous = screen;
		screen = next;
		if (previous != null) previous.removed();
		if (next != null) next.init(minecraft, WIDTH, HEIGHT);
	}

	public ToastManager toastManager() { return toasts; }

	/** Draws one frame with the mouse at the given point. */
	public GuiGraphicsExtractor frame(int mouseX, int mouseY) {
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(WIDTH, HEIGHT);
		if (!hud.hidden) layers.forEach(layer -> layer.render(graphics, 1f));
		if (screen != null) screen.extractRenderState(graphics, mouseX, mouseY, 1f);
		toasts.extractRenderState(graphics, minecraft.font);
		return graphics;
	}

	public static final class Hud {
		public boolean hidden;
		private final DebugOverlay debug = new DebugOverlay();

		public boolean isHidden() { return hidden; }

		public DebugOverlay getDebugOverlay() { return debug; }
	}

	/** The debug screen, never shown in the stand-in. */
	public static final class DebugOverlay {
		public boolean showDebugScreen() { return false; }
	}
}
