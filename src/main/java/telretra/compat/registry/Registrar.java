package telretra.compat.registry;

import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

import telretra.common.TelretraMod;
import telretra.compat.loader.Enlist;

/**
 * The single registration surface. Callers use e.g. {@code Registrar.block("can", CanBlock::new, settings)}
 * and get the built object back while the platform work is queued for {@link #registerAll}.
 *
 * <p>Each method builds the entry immediately (so the caller has something to reference at field-
 * initialization time) and appends its {@link Ledger.Kind} and object to the ledger for the
 * platform to consume in order.
 */
public final class Registrar {

    /**
     * Single static ledger shared by every call; entries queue in call order until registerAll
     * drains them.
     */
    private static final Ledger LEDGER = new Ledger();

    private Registrar() {
    }

    /**
     * Builds the block at once with its registry key already set, so the key must exist before the
     * factory runs. The block is returned before it is actually registered.
     */
    public static <B extends Block> B block(String path, Function<BlockBehaviour.Properties, B> factory, BlockSettings s) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, TelretraMod.id(path));
        B block = factory.apply(BlockBehaviour.Properties.of()
                .setId(key)
                .mapColor(color(s.tint()))
                .strength(s.hardness(), s.resistance()));
        LEDGER.add(Ledger.Kind.BLOCK, path, block);
        return block;
    }

    /**
     * The item reuses the block's description prefix, so its name comes from the block's
     * translation key.
     */
    public static BlockItem blockItem(String path, Block block) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, TelretraMod.id(path));
        BlockItem item = new BlockItem(block, new Item.Properties().setId(key).useBlockDescriptionPrefix());
        LEDGER.add(Ledger.Kind.ITEM, path, item);
        return item;
    }

    /**
     * Queued as an ITEM entry under the same path namespace as block items, so a path shared with
     * a blockItem call yields two entries with one id.
     */
    public static <I extends Item> I item(String path, Function<Item.Properties, I> factory, ItemSettings s) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, TelretraMod.id(path));
        Item.Properties properties = new Item.Properties().setId(key);
        // Only set an explicit cap when it differs from vanilla's default stack size of 64.
        if (s.stackSize() != 64) properties.stacksTo(s.stackSize());
        I item = factory.apply(properties);
        LEDGER.add(Ledger.Kind.ITEM, path, item);
        return item;
    }

    /** Builds a {@link SpawnEggItem} for {@code type} and queues it for registration. */
    public static Item spawnEgg(String path, EntityType<?> type) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, TelretraMod.id(path));
        Item item = new SpawnEggItem(new Item.Properties().setId(key).spawnEgg(type));
        LEDGER.add(Ledger.Kind.ITEM, path, item);
        return item;
    }

    /**
     * Block entity types carry no key here; the path only travels with the ledger entry.
     */
    public static <T extends BlockEntity> BlockEntityType<T> blockEntity(
            String path, BlockEntityFactory<T> factory, Block... blocks) {
        BlockEntityType<T> type = Enlist.blockEntityType(factory, blocks);
        LEDGER.add(Ledger.Kind.BLOCK_ENTITY, path, type);
        return type;
    }

    public static <E extends Entity> EntityType<E> entity(
            String path, EntityType.EntityFactory<E> factory, EntitySettings s) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, TelretraMod.id(path));
        // Every entity is built in the MISC category regardless of settings.
        EntityType<E> type = EntityType.Builder.of(factory, MobCategory.MISC)
                .sized(s.width(), s.height())
                .updateInterval(s.updateInterval())
                .build(key);
        LEDGER.add(Ledger.Kind.ENTITY, path, type);
        return type;
    }

    /**
     * Queues a custom stat for registration when the ledger is drained and returns its
     * {@code Identifier} right away.
     */
    public static Identifier stat(String path, StatFormat format) {
        LEDGER.add(Ledger.Kind.STAT, path, format);
        return TelretraMod.id(path);
    }

    /** Drains the ledger and hands every queued entry to {@link Enlist} for registration. */
    public static void registerAll() {
        // Drain empties the ledger, so a second call registers nothing queued before the first.
        Enlist.registerAll(LEDGER.drain());
    }

    /**
     * The switch is exhaustive over Tint, so adding a constant there fails compilation until it is
     * mapped here.
     */
    private static MapColor color(Tint tint) {
        return switch (tint) {
            case METAL -> MapColor.METAL;
            case WOOD -> MapColor.WOOD;
            case DIAMOND -> MapColor.DIAMOND;
            case COLOR_GREEN -> MapColor.COLOR_GREEN;
            case COLOR_ORANGE -> MapColor.COLOR_ORANGE;
            case COLOR_BLACK -> MapColor.COLOR_BLACK;
        };
    }
}
