/*
 * Connects the mod to NeoForge by finding its built-in resource pack and by adding listeners that
 * fill the vanilla redstone creative tab and extend loot tables as they load. The creative tab
 * listener goes on the mod bus passed in, while the loot listener goes on the global game bus.
 * Each method only adds a listener, so it has effect only if called before the matching event
 * fires.
 */
package telretra.compat.events;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforgespi.locating.IModFile;

import telretra.common.TelretraMod;

/** Game and mod bus event wiring. */
public final class NeoForgeEvents {
  /**
   * Each tab build event is compared against this key, so only the vanilla redstone tab receives
   * the mod's items.
   */
  private static final ResourceKey<CreativeModeTab> REDSTONE_TAB = ResourceKey.create(
      Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("redstone_blocks"));

  private NeoForgeEvents() {
  }

  /** Resolves the pack on disk: its loose folder in development, its tree in the jar. */
  public static Optional<Path> locateBuiltinPack(ModContainer container) {
    IModFile modFile = container.getModInfo().getOwningFile().getFile();
    // Roots are checked in order and the first one holding the pack folder wins; a directory root
    // is a loose development layout, a regular file is the packaged jar.
    for (Path root : modFile.getContents().getContentRoots()) {
      if (Files.isDirectory(root)) {
        Path candidate = root.resolve("resourcepacks/telretra-core");
        if (Files.isDirectory(candidate)) return Optional.of(candidate);
      } else if (Files.isRegularFile(root)) {
        try {
          // The jar is opened as a zip file system and the candidate path lives inside it, which
          // is why that file system is left open while the path is in use.
          Path candidate = FileSystems.newFileSystem(root, (ClassLoader) null).getPath("resourcepacks/telretra-core");
          if (Files.isDirectory(candidate)) return Optional.of(candidate);
        } catch (IOException e) {
          // A jar that fails to open is logged and skipped, so any later roots are still tried.
          TelretraMod.LOGGER.warn("Cannot open mod jar {} for built-in pack", root, e);
        }
      }
    }
    return Optional.empty();
  }

  /**
   * The fill callback receives a sink that adds each item to the tab being built; it runs on each
   * build of the redstone tab and is not called for any other tab.
   */
  public static void creativeTab(IEventBus modBus, Consumer<Consumer<ItemLike>> fill) {
    modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
      if (REDSTONE_TAB.equals(event.getTabKey()))
        fill.accept(event::accept);
    });
  }

  /**
   * On each loot table load, the hook gets the table id as text, the flag true, and a callback
   * that builds a pool and appends it to the loaded table.
   */
  public static void loot(LootHook hook) {
    NeoForge.EVENT_BUS.addListener(
        (LootTableLoadEvent event) -> hook.table(event.getKey().identifier().toString(),
            true, pool -> event.getTable().addPool(pool.build())));
  }
}
