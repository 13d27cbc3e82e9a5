// Plain stand-in for the host's AdvancementsScreen.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Shows its title only; closing it returns to the parent screen. */
public class AdvancementsScreen extends Screen {
	private final @Nullable Screen parent;

	public AdvancementsScreen(ClientAdvancements advancements, @Nullable Screen parent) {
		super(Component.translatable("gui.advancements"));
		this.parent = parent;
	}

	public void onClose() { minecraft.gui.setScreen(parent); }

	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		graphics.text(font, title.getString(), 8, 8, -1, false);
	}
}
