// Plain stand-in for the host's KeyMapping.
package net.minecraft.client;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/** A key binding, named for the controls screen; presses made while no screen is open are counted as clicks. */
public class KeyMapping {
	private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

	private final String name;
	private final int key;
	private int clicks;

	public KeyMapping(String name, int key, Category category) {
		this.name = name;
		this.key = key;
		ALL.add(this);
	}

	/** Counts a press of {@code key} for every mapping bound to it. */
	public static void click(int key) {
		for (KeyMapping mapping : ALL) if (mapping.key == key && key != GLFW.GLFW_KEY_UNKNOWN) mapping.clicks++;
	}

	public boolean matches(KeyEvent event) { return key != GLFW.GLFW_KEY_UNKNOWN && event.key() == key; }

	/** Takes one counted click, if any is left. */
	public boolean consumeClick() {
		if (clicks == 0) return false;
		clicks--;
		return true;
	}

	/** The key of the mapping named {@code name}, as a keybind text shows it. */
	public static Optional<String> keyOf(String name) {
		return ALL.stream().filter(mapping -> mapping.name.equals(name)).findFirst().map(mapping -> mapping.getTranslatedKeyMessage().getString());
	}

	/** Printable keys read as their character, others by code. */
	public Component getTranslatedKeyMessage() {
		// The host shows the key's localized name instead.
		return Component.literal(key > 32 && key < 128 ? Character.toString(key) : "key " + key);
	}

	/** A group of mappings on the controls screen. */
	public record Category(Identifier id) {
		public static final Category INVENTORY = new Category(Identifier.withDefaultNamespace("inventory"));
	}
}
