// Plain stand-in for the host's ToastManager.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The toasts on show, stacked down from the top-right corner; a toast is dropped once it hides.
 * Their time runs with the client's ticks, 50 ms each.
 */
public class ToastManager {
	private final List<Shown> toasts = new ArrayList<>();
	private long now;

	public void addToast(Toast toast) { toasts.add(new Shown(toast, now)); }

	public void tick() { now += 50; }

	/**
	 * Fixed at 1.0 here; Minecraft reads the notification display time option.
	 */
	public double getNotificationDisplayTimeMultiplier() { return 1.0; }

	public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
		int y = 0;
		for (Shown shown : List.copyOf(toasts)) {
			long visible = now - shown.since;
			shown.toast.update(this, visible);
			if (shown.toast.getWantedVisibility() == Toast.Visibility.HIDE) {
				toasts.remove(shown);
				continue;
			}
			graphics.pose().pushMatrix();
			graphics.pose().translate(graphics.guiWidth() - 160, y);
			shown.toast.extractRenderState(graphics, font, visible);
			graphics.pose().popMatrix();
			y += 32;
		}
	}

	private record Shown(Toast toast, long since) {}
}
