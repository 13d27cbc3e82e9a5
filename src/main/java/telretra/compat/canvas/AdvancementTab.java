package telretra.compat.canvas;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.resources.Identifier;

/**
 * Opens the advancements screen and selects the tab of the given root advancement, if the client knows it.
 */
public final class AdvancementTab {
    private AdvancementTab() {
    }

    public static void open(Minecraft client, ClientAdvancements advancements, Identifier root) {
        // The current screen becomes the parent, so closing the advancements screen returns to it.
        client.gui.setScreen(new AdvancementsScreen(advancements, client.gui.screen()));
        AdvancementHolder tab = advancements.get(root);
        // An unknown root still leaves the screen open, on whatever tab it shows by default.
        if (tab != null) {
            advancements.setSelectedTab(tab, true);
        }
    }
}
