/*
 * Declares the mod's game content as static fields whose initialisers queue each block, item,
 * entity type and block entity type through Registrar, in field order, when the class first
 * initialises. register() first reads fields of two other classes so their own entries join the
 * queue, then has Registrar.registerAll hand everything to the game. Block items and block entity
 * types take the block fields above them, and eggs and automaton items take the entity types, so
 * declaration order matters: a field used before its own line has run is still null. Lookup
 * helpers map bot types, module items and upgrade tiers back to these fields.
 */
package telretra.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import telretra.common.automaton.AutomatonItem;
import telretra.common.automaton.ConstructionBeaconBlock;
import telretra.common.automaton.ConstructionBeaconBlockEntity;
import telretra.common.automaton.MinerEntity;
import telretra.common.automaton.Upgrade;
import telretra.common.automaton.UpgradeItem;
import telretra.common.progression.CodexBlock;
import telretra.common.progression.MissionBoardBlock;
import telretra.common.progression.SkillTreeBlock;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.server.CodeScrolls;
import telretra.common.terminal.ConsoleScreenBlock;
import telretra.common.terminal.ConsoleScreenBlockEntity;
import telretra.common.terminal.ProgramDisk;
import telretra.common.terminal.TerminalBlock;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.common.workshop.WorkshopBeaconBlock;
import telretra.compat.registry.BlockSettings;
import telretra.compat.registry.EntitySettings;
import telretra.compat.registry.ItemSettings;
import telretra.compat.registry.Registrar;
import telretra.compat.registry.Tint;
import telretra.content.ContentId;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.CpuTier;

/**
 * Every block, item, entity type and block entity type of the mod, queued through
 * {@link Registrar} as the class initialises; {@link #register} hands them to the game.
 */
public final class TelretraContent
{
    /**
     * Used by the terminal; FURNITURE is shared by the mission board and the codex, and the other
     * blocks build their own settings inline.
     */
    private static final BlockSettings DEVICE = new BlockSettings( Tint.METAL, 2.0F, 6.0F );
    private static final BlockSettings FURNITURE = new BlockSettings( Tint.WOOD, 1.5F, 3.0F );

    /**
     * Each block is queued under its path with a constructor reference; the same path is reused by
     * its block item and, where there is one, its block entity type.
     */
    public static final Block TERMINAL = Registrar.block( "terminal", TerminalBlock::new, DEVICE );
    public static final Block MISSION_BOARD = Registrar.block( "mission_board", MissionBoardBlock::new, FURNITURE );
    public static final Block SKILL_TREE = Registrar.block( "skill_tree", SkillTreeBlock::new,
        new BlockSettings( Tint.COLOR_GREEN, 1.5F, 3.0F ) );
    public static final Block CODEX = Registrar.block( "codex", CodexBlock::new, FURNITURE );
    public static final Block WORKSHOP_BEACON = Registrar.block( "workshop_beacon", WorkshopBeaconBlock::new,
        new BlockSettings( Tint.DIAMOND, 3.0F, 9.0F ) );
    public static final Block SCREEN = Registrar.block( "console_screen", ConsoleScreenBlock::new,
        new BlockSettings( Tint.COLOR_BLACK, 1.5F, 3.0F ) );
    public static final Block CONSTRUCTION_BEACON = Registrar.block( "construction_beacon",
        ConstructionBeaconBlock::new, new BlockSettings( Tint.COLOR_ORANGE, 3.0F, 9.0F ) );

    /**
     * Block items come after every block because each takes its block field, which must already
     * hold the queued block.
     */
    public static final Item TERMINAL_ITEM = Registrar.blockItem( "terminal", TERMINAL );
    public static final Item MISSION_BOARD_ITEM = Registrar.blockItem( "mission_board", MISSION_BOARD );
    public static final Item SKILL_TREE_ITEM = Registrar.blockItem( "skill_tree", SKILL_TREE );
    public static final Item CODEX_ITEM = Registrar.blockItem( "codex", CODEX );
    public static final Item WORKSHOP_BEACON_ITEM = Registrar.blockItem( "workshop_beacon", WORKSHOP_BEACON );
    public static final Item SCREEN_ITEM = Registrar.blockItem( "console_screen", SCREEN );
    public static final Item CONSTRUCTION_BEACON_ITEM = Registrar.blockItem( "construction_beacon", CONSTRUCTION_BEACON );

    /** Stacks, so a disk written off a stack splits from it. */
    public static final Item PROGRAM_DISK = Registrar.item( "program_disk", ProgramDisk::new, ItemSettings.stacking( 16 ) );

    /**
     * Shared by all three bot entity types, which differ only in their registry path; all three
     * construct a MinerEntity.
     */
    private static final EntitySettings BOT = new EntitySettings( 0.8F, 0.9F, 1 );

    public static final EntityType<MinerEntity> MINER = Registrar.entity( "miner", MinerEntity::new, BOT );
    public static final EntityType<MinerEntity> BUILDER = Registrar.entity( "builder", MinerEntity::new, BOT );
    public static final EntityType<MinerEntity> FARMER = Registrar.entity( "farmer", MinerEntity::new, BOT );

    /**
     * Eggs follow the entity types they spawn, for the same ordering reason as the block items.
     */
    public static final Item MINER_EGG = Registrar.spawnEgg( "miner_spawn_egg", MINER );
    public static final Item BUILDER_EGG = Registrar.spawnEgg( "builder_spawn_egg", BUILDER );
    public static final Item FARMER_EGG = Registrar.spawnEgg( "farmer_spawn_egg", FARMER );

    /**
     * One placing item per bot type, built by automaton() with a stack size of one.
     */
    public static final Item MINER_ITEM = automaton( "miner", MINER );
    public static final Item BUILDER_ITEM = automaton( "builder", BUILDER );
    public static final Item FARMER_ITEM = automaton( "farmer", FARMER );

    /**
     * Plain items that gain meaning only through moduleKit below.
     */
    public static final Item BUILDER_MODULE = Registrar.item( "builder_module", Item::new, ItemSettings.stacking( 64 ) );
    public static final Item FARMER_MODULE = Registrar.item( "farmer_module", Item::new, ItemSettings.stacking( 64 ) );

    /** One item per upgrade tier above the base fit, which every bot has. */
    public static final List<UpgradeItem> UPGRADES = upgrades();

    /**
     * Block entity types follow the blocks they attach to; only these three blocks get one.
     */
    public static final BlockEntityType<TerminalBlockEntity> TERMINAL_BLOCK_ENTITY =
        Registrar.blockEntity( "terminal", TerminalBlockEntity::new, TERMINAL );
    public static final BlockEntityType<ConsoleScreenBlockEntity> SCREEN_BLOCK_ENTITY =
        Registrar.blockEntity( "console_screen", ConsoleScreenBlockEntity::new, SCREEN );
    public static final BlockEntityType<ConstructionBeaconBlockEntity> CONSTRUCTION_BEACON_BLOCK_ENTITY =
        Registrar.blockEntity( "construction_beacon", ConstructionBeaconBlockEntity::new, CONSTRUCTION_BEACON );

    /**
     * The three entity fields keyed by content id, for automatonType; Map.of rejects duplicate
     * keys, so each id appears once, and the map must follow the entity fields to hold non-null
     * values.
     */
    private static final Map<ContentId, EntityType<MinerEntity>> TYPES = Map.of(
        new ContentId( "telretra", "miner" ), MINER,
        new ContentId( "telretra", "builder" ), BUILDER,
        new ContentId( "telretra", "farmer" ), FARMER );

    private TelretraContent()
    { }

    /**
     * Queues the entries of the other classes that declare some, then registers everything
     * queued and the advancement triggers.
     */
    public static void register()
    {
        // Reading these fields forces their classes to initialise, which queues their entries with
        // Registrar; the reads must come before registerAll so those entries are included.
        Objects.requireNonNull( CodeScrolls.ITEM );
        Objects.requireNonNull( TelretraAdvancements.PROGRAMS_STARTED );
        Registrar.registerAll();
        // Advancement triggers are registered only after every queued entry has been handed over.
        TelretraAdvancements.register();
    }

    /** The entity type of a bot type; a miner for a type it does not know. */
    public static EntityType<MinerEntity> automatonType( ContentId type )
    {
        // An id of namespace telretra and path farmer gives FARMER; any id outside the three keys,
        // including one from another namespace, falls back to MINER.
        return TYPES.getOrDefault( type, MINER );
    }

    /** The item that places a bot of this type. */
    public static Item automatonItem( EntityType<?> type )
    {
        // Compared by identity with the fields; any entity type other than FARMER and BUILDER,
        // MINER included, gives MINER_ITEM.
        return type == FARMER ? FARMER_ITEM : type == BUILDER ? BUILDER_ITEM : MINER_ITEM;
    }

    /** The kit a module item installs. */
    public static Optional<ContentId> moduleKit( Item item )
    {
        // Identity checks against the two module fields; any other item gives empty.
        return item == BUILDER_MODULE ? Optional.of( new ContentId( "telretra", "builder" ) )
            : item == FARMER_MODULE ? Optional.of( new ContentId( "telretra", "farmer" ) )
            : Optional.empty();
    }

    /** The item of an upgrade tier; none for the base fit. */
    public static Optional<Item> upgradeItem( Upgrade kind, int tier )
    {
        // Linear search over UPGRADES; tier 1 or a tier past a kind's count matches nothing and
        // gives empty, because upgrades() starts at tier 2. The map step only widens UpgradeItem
        // to Item for the Optional's type.
        return UPGRADES.stream().filter( item -> item.kind() == kind && item.tier() == tier ).<Item>map( item -> item )
            .findFirst();
    }

    private static Item automaton( String path, EntityType<MinerEntity> type )
    {
        // The lambda captures the entity type, so each automaton item places the bot type it was
        // built for.
        return Registrar.item( path, properties -> new AutomatonItem( type, properties ), ItemSettings.stacking( 1 ) );
    }

    private static List<UpgradeItem> upgrades()
    {
        // A kind's tier count is the size of its matching table: CPU tiers, motor speed
        // percentages, sensor radii and cargo slot counts.
        Map<Upgrade, Integer> tiers = Map.of(
            Upgrade.CPU, CpuTier.values().length,
            Upgrade.MOTOR, AutomatonModel.Hardware.SPEED_PERCENT.size(),
            Upgrade.SENSOR, Upgrade.SENSOR_RADIUS.size(),
            Upgrade.CARGO, Upgrade.CARGO_SLOTS.size() );
        List<UpgradeItem> items = new ArrayList<>();
        for( Upgrade kind : Upgrade.values() )
        {
            // Starts at 2 because tier 1 is the base fit with no item; a kind whose table has 3
            // entries yields items for tiers 2 and 3.
            for( int tier = 2; tier <= tiers.get( kind ); tier++ )
            {
                // MOTOR at tier 3 gives motor_upgrade_3; Locale.ROOT keeps the lowercase
                // independent of the server's default locale.
                String path = kind.name().toLowerCase( Locale.ROOT ) + "_upgrade_" + tier;
                // Copied into an effectively final local because the lambda cannot capture the
                // changing loop variable.
                int at = tier;
                items.add( Registrar.item( path, properties -> new UpgradeItem( properties, path, kind, at ),
                    ItemSettings.stacking( 16 ) ) );
            }
        }
        // List.copyOf returns an unmodifiable list, so UPGRADES cannot be changed by callers.
        return List.copyOf( items );
    }
}
