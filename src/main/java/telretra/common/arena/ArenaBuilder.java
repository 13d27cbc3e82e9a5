package telretra.common.arena;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.automaton.LevelWorldAccess;
import telretra.common.automaton.MinerEntity;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.Mission;
import telretra.content.world.Region;

/**
 * Sizing, rendering and resetting mission arenas in the {@linkplain TelretraArena arena level}.
 *
 * <p>Everything speaks the {@linkplain Region local} coordinates of the arena; the
 * level-absolute block is derived from the slot origin at the edge. Geometry comes from the
 * arena's structure template.
 */
public final class ArenaBuilder
{
    /** Lang key of the notice a reset posts. */
    public static final String RESET_KEY = "ui.telretra.arena.reset";

    /** Half-width of the solid pad the terminal stands on (a 5x5 footprint). */
    static final int PAD_RADIUS = 2;

    /** {@code Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE}: synced, no neighbour updates. */
    private static final int BUILD_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    private static final String START_SPAWN = "start";

    private ArenaBuilder()
    { }

    // Region coordinates <-> level coordinates ----------------------------------------------------

    /** The level-absolute bounding box of {@code region} placed at {@code origin}. */
    public static AABB box( BlockPos origin, Region region )
    {
        BlockPos corner1 = toLevel( origin, region.min() );
        BlockPos corner2 = toLevel( origin, region.max() );

        // Corners are min/max normalised, and one is added on each max because AABB is exclusive
        // at the top while regions include their max block.
        return new AABB( Math.min( corner1.getX(), corner2.getX() ),
                         Math.min( corner1.getY(), corner2.getY() ),
                         Math.min( corner1.getZ(), corner2.getZ() ),
                         Math.max( corner1.getX(), corner2.getX() ) + 1,
                         Math.max( corner1.getY(), corner2.getY() ) + 1,
                         Math.max( corner1.getZ(), corner2.getZ() ) + 1 );
    }

    /** Removes every non-player entity from the box, stopping any miner first. */
    static void clearEntities( ServerLevel level, AABB box )
    {
        // Players are left in place; every other entity in the box is removed.
        for ( Entity entity : level.getEntitiesOfClass( Entity.class, box, e -> ! ( e instanceof Player ) ) )
        {
            if ( entity instanceof MinerEntity miner )
                miner.stop();

            entity.discard();
        }
    }

    // Sizing --------------------------------------------------------------------------------------

    /**
     * Where the mission terminal stands: the first position outside the arena bounds, walking
     * back from the start spawn against its facing.
     */
    public static telretra.content.world.BlockPos terminalPosition( Arena arena )
    {
        // Every arena needs a "start" spawn; the terminal and pad positions derive from it.
        Arena.SpawnPoint start = arena.spawn( START_SPAWN )
                                .orElseThrow( () -> new IllegalArgumentException(
                                    arena.id() + " has no '" + START_SPAWN + "' spawn" ) );
        Region bounds = arena.bounds();

        telretra.content.world.BlockPos position = start.position();

        // Walks one block at a time opposite the start facing until leaving the bounds. A start
        // spawn outside the bounds is returned unchanged.
        while ( bounds.contains( position ) )
            position = position.towards( start.facing().opposite() );

        return position;
    }

    /**
     * The arena body plus the pad around the terminal, with one extra floor layer below: the
     * whole arena-relative footprint.
     */
    public static Region footprint( Arena arena )
    {
        Region bounds = arena.bounds();
        Region pad = pad( arena );

        // The min y is lowered by one to add the floor layer. With bounds y 0..9 and a terminal at
        // y 0, the pad spans -1..0 and the footprint starts at -2.
        return new Region( new telretra.content.world.BlockPos( Math.min( bounds.min().x(), pad.min().x() ),
                                                             Math.min( bounds.min().y(), pad.min().y() ) - 1,
                                                             Math.min( bounds.min().z(), pad.min().z() ) ),
                           new telretra.content.world.BlockPos( Math.max( bounds.max().x(), pad.max().x() ),
                                                             Math.max( bounds.max().y(), pad.max().y() ),
                                                             Math.max( bounds.max().z(), pad.max().z() ) ) );
    }

    private static Region pad( Arena arena )
    {
        telretra.content.world.BlockPos terminal = terminalPosition( arena );

        // A 5x5 pad one layer deep under the terminal plus the terminal's own layer.
        return new Region( terminal.offset( -PAD_RADIUS, -1, -PAD_RADIUS ),
                           terminal.offset( PAD_RADIUS, 0, PAD_RADIUS ) );
    }

    // Building ------------------------------------------------------------------------------------

    /** Builds the arena (terminal included) at {@code origin}, clearing entities first. */
    public static void build( ServerLevel level, BlockPos origin, Arena arena )
    {
        build( level, origin, arena, false );
    }

    /**
     * Clears the arena footprint (preserving the terminal block, on a reset), lays a stone floor
     * on its lowest layer, places the structure template, rebuilds the solid terminal pad and
     * places the terminal block.
     */
    private static void build( ServerLevel level, BlockPos origin, Arena arena, boolean keepTerminal )
    {
        Region footprint = footprint( arena );
        telretra.content.world.BlockPos terminal = terminalPosition( arena );
        BlockPos terminalAt = toLevel( origin, terminal );
        // The terminal is kept only when asked and the block there really is the terminal;
        // otherwise the footprint clear removes it and the pad loop places a fresh one.
        boolean kept = keepTerminal && level.getBlockState( terminalAt ).is( TelretraContent.TERMINAL );

        // Entities go first so that nothing stands in blocks being replaced; miners are stopped
        // before discard.
        clearEntities( level, box( origin, footprint ) );

        for ( telretra.content.world.BlockPos position : footprint.positions() )
        {
            if ( kept && position.equals( terminal ) )
                continue;

            // Only the lowest footprint layer, the extra layer below the arena and pad, becomes
            // stone; everything above is air before the template goes in.
            Block block = position.y() == footprint.min().y() ? Blocks.STONE : Blocks.AIR;
            level.setBlock( toLevel( origin, position ), block.defaultBlockState(), BUILD_FLAGS );
        }

        placeTemplate( level, origin, arena, List.of(), BUILD_FLAGS );

        Region bounds = arena.bounds();

        for ( telretra.content.world.BlockPos position : pad( arena ).positions() )
        {
            if ( bounds.contains( position ) )
                continue;

            // Pad cells inside the arena bounds are left to the template. Below the terminal's y
            // the pad is solid stone; at its y only the terminal cell is set.
            if ( position.y() < terminal.y() )
                level.setBlock( toLevel( origin, position ), Blocks.STONE.defaultBlockState(), BUILD_FLAGS );
            else if ( position.equals( terminal ) && ! kept )
                level.setBlock( terminalAt, TelretraContent.TERMINAL.defaultBlockState(), Block.UPDATE_CLIENTS );
        }
    }

    /**
     * Places the arena's structure template into the slot at {@code origin}. Entities are never
     * copied from the template.
     */
    public static void placeTemplate( ServerLevel level, BlockPos origin, Arena arena )
    {
        placeTemplate( level, origin, arena, List.of() );
    }

    /**
     * As {@link #placeTemplate(ServerLevel, BlockPos, Arena)}, but template blocks of the listed
     * types are skipped.
     */
    public static void placeTemplate( ServerLevel level, BlockPos origin, Arena arena, List<Block> ignored )
    {
        // Public placement uses flag 2, a client sync; the private build path passes BUILD_FLAGS
        // instead.
        placeTemplate( level, origin, arena, ignored, Block.UPDATE_CLIENTS );
    }

    /** As {@link #placeTemplate(ServerLevel, BlockPos, Arena, List)}, but with explicit place flags. */
    private static void placeTemplate( ServerLevel level, BlockPos origin, Arena arena,
                                       List<Block> ignored, int flags )
    {
        StructureTemplate structure = template( level, arena )
                                          .orElseThrow( () -> new IllegalStateException( "No structure " + arena.template()
                                                                                                 + " for arena " + arena.id() ) );

        // Entities stored in the template are skipped, and the known-shape setting avoids shape
        // updates during placement.
        StructurePlaceSettings settings = new StructurePlaceSettings().setIgnoreEntities( true ).setKnownShape( true );

        if ( ! ignored.isEmpty() )
            settings.addProcessor( new BlockIgnoreProcessor( ignored ) );

        Compat.place( structure, level, origin, settings, 0L, flags );
    }

    /** The arena's structure template, if the structure manager has one under its id. */
    public static Optional<StructureTemplate> template( ServerLevel level, Arena arena )
    {
        // The content id is turned into a game identifier through its string form.
        return level.getStructureManager().get( Identifier.parse( arena.template().toString() ) );
    }

    /**
     * Spawns the bot at the slot: at its arena spawn point, facing that spawn's way, carrying the
     * mission's starting inventory.
     */
    public static MinerEntity spawnMiner( ServerLevel level, BlockPos origin, Arena arena, Mission.Bot bot )
    {
        Arena.SpawnPoint spawn = arena.spawn( bot.spawn() )
                                .orElseThrow( () -> new IllegalArgumentException(
                                    arena.id() + " has no '" + bot.spawn() + "' spawn" ) );

        MinerEntity miner = Compat.summon( TelretraContent.automatonType( bot.type() ), level );

        // Compat.summon may give null when the type cannot be created; that is treated as fatal
        // here.
        if ( miner == null )
            throw new IllegalStateException( "Automaton entity type cannot be instantiated: " + bot.type() );

        miner.placeAt( toLevel( origin, spawn.position() ), spawn.facing() );

        for ( Map.Entry<ContentId, Integer> stack : bot.inventory().entrySet() )
        {
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional( Identifier.fromNamespaceAndPath(
                    stack.getKey().namespace(), stack.getKey().path() ) );

            // Unknown items and stacks the inventory refuses are logged and skipped, so one bad
            // entry does not stop the spawn.
            if ( item.isEmpty() )
            {
                TelretraMod.LOGGER.warn( "Unknown item {} in the inventory of {}", stack.getKey(), bot.type() );
                continue;
            }

            if ( ! LevelWorldAccess.insert( miner.inventory(), new ItemStack( item.get(), stack.getValue() ) ) )
                TelretraMod.LOGGER.warn( "The inventory of {} cannot hold {} x {}", bot.type(),
                                      stack.getValue(), stack.getKey() );
        }

        // The miner is added to the level only after placing and filling it.
        level.addFreshEntity( miner );

        return miner;
    }

    /** Rebuilds the arena, spawns a fresh bot and tells the owner. */
    public static MinerEntity reset( ServerLevel level, BlockPos origin, Arena arena, Mission.Bot bot,
                                     ServerPlayer owner )
    {
        // A reset keeps an existing terminal block, so the terminal is not replaced while the
        // arena around it is rebuilt.
        build( level, origin, arena, true );

        MinerEntity miner = spawnMiner( level, origin, arena, bot );

        Compat.tell( owner, Texts.translatable( RESET_KEY ) );

        return miner;
    }

    // Coordinates ---------------------------------------------------------------------------------

    public static BlockPos toLevel( BlockPos origin, telretra.content.world.BlockPos local )
    {
        return origin.offset( local.x(), local.y(), local.z() );
    }
}
