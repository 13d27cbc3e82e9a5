// Plain stand-in for the host's Toast.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A notification in the top-right corner, 160 by 32, shown while it wants to be. */
public interface Toast {
	Visibility getWantedVisibility();

	void update(ToastManager manager, long visibleMs);

	void extractRenderState(GuiGraphicsExtractor graphics, Font font, long visibleMs);

	enum Visibility { SHOW, HIDE }
}
