// Plain stand-in for the loader's VanillaGuiLayers.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

/** Ids of the game's own HUD layers; the stand-in draws none of them. */
public final class VanillaGuiLayers {
	public static final Identifier BOSS_OVERLAY = Identifier.withDefaultNamespace("boss_overlay");

	private VanillaGuiLayers() {}
}
