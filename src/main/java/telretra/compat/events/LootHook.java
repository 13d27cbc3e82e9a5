package telretra.compat.events;

import java.util.function.Consumer;

import net.minecraft.world.level.storage.loot.LootPool;

/** Sees each loot table as it loads, by its {@code namespace:path} id, and may add pools to it. */
@FunctionalInterface
public interface LootHook {
  /**
   * id names the table in namespace:path form; each builder given to pool adds one pool.
   */
  void table(String id, boolean builtin, Consumer<LootPool.Builder> pool);
}
