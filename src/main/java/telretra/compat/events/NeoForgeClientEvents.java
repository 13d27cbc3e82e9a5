package telretra.compat.events;

import java.util.Collection;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import telretra.common.TelretraMod;
import telretra.compat.canvas.GuiCanvas;
import telretra.compat.canvas.TelretraKeys;
import telretra.editor.client.QuestTracker;

/** Client events the mod wires onto its own bus. */
public final class NeoForgeClientEvents {
  private NeoForgeClientEvents() {
  }

  /** Registers the mod's key category and its key mappings. */
  public static void keys(IEventBus modBus, Collection<KeyMapping> keys) {
    // Both the category and the mappings are registered inside one listener, so the category
    // exists before any mapping that names it is added.
    modBus.addListener((RegisterKeyMappingsEvent event) -> {
      event.registerCategory(TelretraKeys.CATEGORY);
      keys.forEach(event::register);
    });
  }

  /** Layers the quest tracker below the boss bars. */
  public static void hud(IEventBus modBus, QuestTracker tracker) {
    // Drawn every frame with a fresh GuiCanvas around the frame's graphics; registering below the
    // boss overlay keeps boss bars on top of the tracker.
    modBus.addListener((RegisterGuiLayersEvent event) ->
        event.registerBelow(
            VanillaGuiLayers.BOSS_OVERLAY,
            TelretraMod.id("quest_tracker"),
            (graphics, delta) -> tracker.draw(new GuiCanvas(graphics))));
  }

  /** Nothing to wire. */
  public static void itemModels(IEventBus modBus) {
  }
}
