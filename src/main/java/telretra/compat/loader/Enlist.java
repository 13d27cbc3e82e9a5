package telretra.compat.loader;

import java.util.List;
import java.util.Set;

import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.StatFormatter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import telretra.common.TelretraMod;
import telretra.compat.registry.BlockEntityFactory;
import telretra.compat.registry.Ledger;
import telretra.compat.registry.StatFormat;

/**
 * Registration: the platform-neutral {@link Ledger} entries land in the real
 * registries, and block entity types and triggers are built and registered here.
 */
public final class Enlist {
  private Enlist() {
  }

  /** A block entity type valid for the given blocks. */
  public static <T extends BlockEntity> BlockEntityType<T> blockEntityType(
      BlockEntityFactory<T> factory, Block... blocks) {
    // The block set is fixed at creation; a block left out here cannot host this block entity.
    return new BlockEntityType<>(factory::create, Set.of(blocks));
  }

  public static void trigger(String path, CriterionTrigger<?> trigger) {
    Registry.register(BuiltInRegistries.TRIGGER_TYPES, TelretraMod.id(path), trigger);
  }

  /** Every ledger entry, registered under its telretra path. */
  public static void registerAll(List<Ledger.Entry> entries) {
    for (Ledger.Entry entry : entries) {
      Identifier id = TelretraMod.id(entry.path());
      switch (entry.kind()) {
        case BLOCK -> Registry.register(BuiltInRegistries.BLOCK, id, (Block) entry.value());
        case ITEM -> Registry.register(BuiltInRegistries.ITEM, id, (Item) entry.value());
        case BLOCK_ENTITY ->
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, (BlockEntityType<?>) entry.value());
        case ENTITY -> Registry.register(BuiltInRegistries.ENTITY_TYPE, id, (EntityType<?>) entry.value());
        // Registering the id and creating the stat are separate steps; the stat carries the formatter.
        case STAT -> {
          // The stat id is registered as its own value, and the stat is then built from it with
          // the TIME or DEFAULT formatter.
          Registry.register(BuiltInRegistries.CUSTOM_STAT, id, id);
          // Any stat entry whose value is not TIME falls back to the default formatter.
          Stats.CUSTOM.get(id, entry.value() == StatFormat.TIME ? StatFormatter.TIME : StatFormatter.DEFAULT);
        }
      }
    }
  }
}
