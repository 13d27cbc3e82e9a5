// Plain stand-in for the loader's GuiLayer.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One layer of the HUD. */
@FunctionalInterface
public interface GuiLayer {
	void render(GuiGraphicsExtractor graphics, float partialTick);
}
