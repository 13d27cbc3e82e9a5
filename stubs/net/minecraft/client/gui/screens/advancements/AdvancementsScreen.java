// Plain stand-in for the host's AdvancementsScreen.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Lists the advancements under its title, each with whether the player has made it; closing it returns to the parent screen. */
public class AdvancementsScreen extends Screen {
	private final ClientAdvancements advancements;
	private final @Nullable Screen parent;

	public AdvancementsScreen(ClientAdvancements advancements, @Nullable Screen parent) {
		super(Component.translatable("gui.advancements"));
		this.advancements = advancements;
		this.parent = parent;
	}

	/**
	 * Draws a plain text list; Minecraft draws tabbed advancement trees.
	 */
	public void onClose() { minecraft.gui.setScreen(parent); }

	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		graphics.text(font, title.getString(), 8, 8, -1, false);
		int y = 20;
		for (AdvancementHolder advancement : advancements.all()) {
			graphics.text(font, advancement.title().getString(), 8, y, -1, false);
			graphics.text(font, advancements.progress().isDone(advancement) ? "done" : "not done", 160, y, -1, false);
			y += font.lineHeight;
		}
	}
}
