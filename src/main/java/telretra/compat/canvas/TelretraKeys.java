package telretra.compat.canvas;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Key mappings under Telretra's own category.
 */
public final class TelretraKeys {
    private TelretraKeys() {
    }

    public static boolean matches(KeyMapping mapping, KeyInput input) {
        // Converted back to a vanilla key event so the mapping's own matching rules apply.
        return mapping.matches(Inputs.event(input));
    }

    public static @Nullable String layoutName(KeyInput input) {
        // The key's name on the current keyboard layout, or null when GLFW has none.
        return GLFW.glfwGetKeyName(input.key(), input.scancode());
    }

    /**
     * One shared category so every Telretra key groups together in the controls screen.
     */
    public static final KeyMapping.Category CATEGORY =
        new KeyMapping.Category(Identifier.fromNamespaceAndPath("telretra", "telretra"));

    public static KeyMapping mapping(String name, int key) {
        return new KeyMapping(name, key, CATEGORY);
    }
}
