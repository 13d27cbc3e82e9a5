package telretra.neoforge;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.automaton.LevelAutomata;
import telretra.common.content.BuiltinContent;
import telretra.common.net.ServerNet;
import telretra.common.persistence.PlayerSlots;
import telretra.common.progression.ProgressStore;
import telretra.common.quest.QuestStore;
import telretra.common.server.CodeScrolls;
import telretra.common.server.TelretraCommands;
import telretra.common.server.TelretraServer;
import telretra.compat.events.NeoForgeEvents;
import telretra.compat.events.NeoForgeSlots;
import telretra.neoforge.net.TelretraPackets;

/**
 * The NeoForge entry point. The mod's rules live in {@link TelretraServer}; this
 * class wires the loader's events to it, registers the attachment type, and
 * registers the packets.
 */
@Mod("telretra")
public final class TelretraNeoForgeMod {
  private static final NeoForgeSlots SLOTS = new NeoForgeSlots();

  public TelretraNeoForgeMod(IEventBus modBus, ModContainer container) {
    // This is called before anything else below, since the stores and content set up after it go
    // through TelretraServer.
    TelretraServer.initialize(FMLPaths.CONFIGDIR.get(), FMLPaths.GAMEDIR.get());
    BuiltinContent.locate(
        NeoForgeEvents.locateBuiltinPack(container).orElseThrow(
            () -> new IllegalStateException("The built-in pack resourcepacks/telretra-core is missing")));
    // State is wired once here, before any seam's first use.
    PlayerSlots.install(SLOTS);
    ProgressStore.install(ProgressStore.onSlot(ServerNet::sendProgress));
    QuestStore.install(new QuestStore(ServerNet::sendQuests));
    LevelAutomata.setNanos(System::nanoTime);
    modBus.addListener(TelretraNeoForgeMod::onRegister);
    modBus.addListener(TelretraPackets::register);
    NeoForgeEvents.creativeTab(modBus, TelretraServer::fillCreativeTab);
    modBus.addListener(TelretraNeoForgeMod::onAddPackFinders);

    // The per-level and per-server ticks; only server levels tick here.
    NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post event) -> {
      // Client levels also fire this event; only server levels are handed to the server logic.
      if (event.getLevel() instanceof ServerLevel level) {
        TelretraServer.tickLevel(level);
      }
    });
    // The Post phase means these run after the game's own tick work for that level or server.
    NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) ->
        TelretraServer.tickServer(event.getServer()));
    NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
      if (event.getEntity() instanceof ServerPlayer player) {
        TelretraServer.left(player, player.level().getServer());
      }
    });
    NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
      if (event.getEntity() instanceof ServerPlayer player) {
        TelretraServer.joined(player, player.level().getServer());
      }
    });
    NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
        TelretraCommands.register(event.getDispatcher()));
    NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) ->
        TelretraServer.starting(event.getServer()));
    NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) ->
        TelretraServer.started(event.getServer()));
    // A sync without a player is a full reload: reload the content.
    NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> {
      // A non-null player means one joining player is being synced, not a reload, so content is
      // left alone.
      if (event.getPlayer() == null) {
        TelretraServer.reloadContent(event.getPlayerList().getServer());
      }
    });
    NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) ->
        TelretraServer.stopping(event.getServer()));
    NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) ->
        TelretraServer.stopped(event.getServer()));
    // Code scrolls in loot.
    NeoForgeEvents.loot(CodeScrolls::addLoot);
  }

  /** Registers the mod's content with the block registry and its attachment type. */
  private static void onRegister(RegisterEvent event) {
    if (event.getRegistryKey().equals(Registries.BLOCK)) {
      // Content registers while the block registry is open; attachment types register in their own
      // registry event.
      TelretraContent.register();
    } else if (event.getRegistryKey().equals(NeoForgeRegistries.Keys.ATTACHMENT_TYPES)) {
      SLOTS.register();
    }
  }

  /** Lists the built-in pack as a built-in pack at the top. */
  private static void onAddPackFinders(AddPackFindersEvent event) {
    // The pack is listed as always enabled and placed at the top, so it sits above other packs in
    // priority.
    event.addPackFinders(
        TelretraMod.id("resourcepacks/telretra-core"),
        event.getPackType(),
        Component.literal(TelretraServer.CORE_PACK.toString()),
        PackSource.BUILT_IN,
        true,
        Pack.Position.TOP);
  }
}
