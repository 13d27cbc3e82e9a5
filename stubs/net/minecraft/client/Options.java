// Plain stand-in for the host's Options.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

/**
 * Holds only defaults; the game's Options loads options.txt.
 */
public class Options {
	public String languageCode = "en_us";
	public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, KeyMapping.Category.INVENTORY);
	private final OptionInstance<Boolean> highContrast = new OptionInstance<>(false);

	public OptionInstance<Boolean> highContrast() { return highContrast; }
}
