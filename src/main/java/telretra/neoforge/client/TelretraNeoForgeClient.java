/*
 * Client-side bootstrap for the mod under NeoForge, built once on the client dist with the mod
 * event bus. It gives the shared client core a contact lookup, registers model layers, renderers,
 * HUD, keys, item models and payload handlers on the mod bus, and forwards tick and login or
 * logout events from the game bus to TelretraClient. Nearly all the work is done later, when
 * NeoForge fires each listener's event.
 */
package telretra.neoforge.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.compat.canvas.ClientHooks;
import telretra.compat.events.NeoForgeClientEvents;
import telretra.editor.client.BotModel;
import telretra.editor.client.ConsoleScreenRenderer;
import telretra.editor.client.MinerRenderer;
import telretra.editor.client.QuestTracker;
import telretra.editor.client.TelretraClient;
import telretra.neoforge.net.ClientPackets;

/** Client-only NeoForge entrypoint. */
@Mod(value = "telretra", dist = Dist.CLIENT)
public final class TelretraNeoForgeClient {

	public TelretraNeoForgeClient(IEventBus modBus) {
		// A method reference is passed, so the mod URL is read only when the core calls it.
		TelretraClient.install(TelretraNeoForgeClient::contact);

		modBus.addListener((EntityRenderersEvent.RegisterLayerDefinitions e) -> e.registerLayerDefinition(BotModel.LAYER, BotModel::createLayer));
		modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
			// The miner, builder and farmer entities all share the MinerRenderer constructor.
			e.registerEntityRenderer(TelretraContent.MINER, MinerRenderer::new);
			e.registerEntityRenderer(TelretraContent.BUILDER, MinerRenderer::new);
			e.registerEntityRenderer(TelretraContent.FARMER, MinerRenderer::new);
			e.registerBlockEntityRenderer(TelretraContent.SCREEN_BLOCK_ENTITY, ConsoleScreenRenderer::new);
		});
		NeoForgeClientEvents.hud(modBus, new QuestTracker()); // hand the quest tracker to the HUD
		NeoForgeClientEvents.keys(modBus, TelretraClient.keys()); // register our key mappings

		NeoForgeClientEvents.itemModels(modBus);
		modBus.addListener(ClientPackets::register); // hand our payloads to neoforge
		// enqueueWork runs this registration on the main thread rather than on the parallel setup
		// worker.
		modBus.addListener((FMLClientSetupEvent e) -> e.enqueueWork(ClientHooks::registerItemProperties)); // register item model properties

		// Post fires once after each client tick completes.
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> TelretraClient.tick(Minecraft.getInstance()));
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> TelretraClient.joined());
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> TelretraClient.disconnected());
	}

	/**
	 * Gives the mod's declared URL as text, or null when the container or URL is absent.
	 */
	private static @Nullable String contact() {
		return ModList.get().getModContainerById("telretra")
				.flatMap(c -> c.getModInfo().getModURL()).map(Object::toString).orElse(null);
	}
}
