// Plain stand-in for the loader's RegisterGuiLayersEvent.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Adds HUD layers to the client's GUI; the game's own layers draw nothing here, so order is kept only among the added ones. */
public class RegisterGuiLayersEvent extends Event {
	public void registerBelow(Identifier other, Identifier id, GuiLayer layer) { Minecraft.getInstance().gui.layers.add(layer); }
}
