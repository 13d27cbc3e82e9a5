package telretra.compat.canvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/** Client-side calls Telretra makes, kept in one place. */
public final class ClientHooks {
    private ClientHooks() {
    }

    /** Whether the HUD is hidden or the debug screen is showing. */
    public static boolean hudHidden(Minecraft client) {
        // Either case means the HUD should not be drawn.
        return client.gui.hud.isHidden() || client.gui.hud.getDebugOverlay().showDebugScreen();
    }

    public static void actionBar(LocalPlayer player, Component message) {
        // Shows the message above the hotbar rather than in chat.
        player.sendOverlayMessage(message);
    }

    public static boolean highContrast(Minecraft client) {
        // The player's high-contrast accessibility option.
        return client.options.highContrast().get();
    }

    /** A style that renders text in the given font. */
    public static Style inFont(Identifier font) {
        return Style.EMPTY.withFont(new FontDescription.Resource(font));
    }

    /** No item properties need registering. */
    public static void registerItemProperties() {
    }
}
