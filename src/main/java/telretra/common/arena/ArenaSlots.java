package telretra.common.arena;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import telretra.compat.world.Compat;
import telretra.content.model.Arena;
import telretra.content.world.BlockPos;
import telretra.content.world.Region;

/**
 * Slot ownership for one level: which owner holds which arena slot, and which chunks that
 * costs. The chunks of a held slot are force-loaded; {@link #isReady} goes true once they all
 * tick with entities.
 */
public final class ArenaSlots
{
    /**
     * One arena slot's place: the index, and the level-absolute origin every region coordinate is
     * measured from.
     */
    public record Slot( int index, net.minecraft.core.BlockPos origin )
    { }

    /** What an owner holds: the slot, the chunks it force-loads, and the footprint to clear. */
    private record Held( Slot slot, List<Long> chunks, AABB box )
    { }

    private static final Map<ServerLevel, ArenaSlots> INSTANCES = new HashMap<>();

    private final ServerLevel level;

    /**
     * Keyed by owner UUID; each owner holds at most one slot.
     */
    private final TreeMap<UUID, Held> held = new TreeMap<>();
    /**
     * A set bit marks a slot index held by some owner; it must match the slots in the held map.
     */
    private final BitSet used = new BitSet( TelretraArena.MAX_SLOTS );

    private ArenaSlots( ServerLevel level )
    {
        this.level = level;
    }

    /**
     * This level's slot table, created on first use. Creating the arena level's table un-forces
     * every chunk left force-loaded there.
     */
    public static ArenaSlots of( ServerLevel level )
    {
        // One table per level, kept in a plain HashMap, so this expects calls on a single thread.
        return INSTANCES.computeIfAbsent( level, ArenaSlots::create );
    }

    private static ArenaSlots create( ServerLevel level )
    {
        // Only the arena level drops leftover forced chunks; after a restart no held slot owns
        // them any more.
        if ( level.dimension().equals( TelretraArena.key() ) )
            for ( long chunk : level.getForceLoadedChunks().toLongArray() )
                level.setChunkForced( ChunkPos.getX( chunk ), ChunkPos.getZ( chunk ), false );

        return new ArenaSlots( level );
    }

    /**
     * Un-forces the chunks held in the server's levels and forgets their slot tables, so the
     * levels can be collected.
     */
    public static void shutdown( MinecraftServer server )
    {
        // A copy is iterated because entries are removed from INSTANCES inside the loop.
        for ( ArenaSlots slots : List.copyOf( INSTANCES.values() ) )
            if ( server.equals( slots.level.getServer() ) )
            {
                for ( Held current : slots.held.values() )
                    slots.force( current.chunks(), false );

                INSTANCES.remove( slots.level );
            }
    }

    public ServerLevel level()
    {
        return level;
    }

    public Optional<Slot> slotOf( UUID owner )
    {
        Held current = held.get( owner );

        return current == null ? Optional.empty() : Optional.of( current.slot() );
    }

    /**
     * Force-loads the footprint for {@code owner} and returns its slot (the one it already holds,
     * else the lowest free).
     */
    public Slot acquire( UUID owner, Arena arena )
    {
        Held current = held.get( owner );
        // An owner keeps its own slot; otherwise the lowest clear bit is taken, which may be
        // MAX_SLOTS when all are used.
        int index = current != null ? current.slot().index() : used.nextClearBit( 0 );

        if ( index >= TelretraArena.MAX_SLOTS )
            throw new IllegalStateException( "No free arena slot (" + TelretraArena.MAX_SLOTS + " held)" );

        return acquire( owner, arena, index );
    }

    /**
     * Force-loads the footprint for {@code owner} at {@code index}. An owner already holding a
     * slot must name that slot; its chunks and box then grow to cover the new footprint too.
     */
    public Slot acquire( UUID owner, Arena arena, int index )
    {
        Region footprint = ArenaBuilder.footprint( arena );

        // A footprint wider than the pitch would overlap the next slot's area.
        if ( footprint.sizeX() > TelretraArena.SLOT_PITCH || footprint.sizeZ() > TelretraArena.SLOT_PITCH )
            throw new IllegalArgumentException( arena.id() + " footprint " + footprint + " exceeds the slot pitch" );

        Slot slot = new Slot( index, TelretraArena.slotOrigin( index ) );

        Held current = held.get( owner );

        // A new owner needs a free index; an existing owner must name the slot it already holds.
        if ( current == null ? used.get( index ) : current.slot().index() != index )
            throw new IllegalStateException( "Slot " + index + " is held by another owner, or "
                                                 + owner + " holds another slot" );

        used.set( index );

        Region atSlot = footprint.translate( new BlockPos( slot.origin().getX(), slot.origin().getY(),
                                                           slot.origin().getZ() ) );

        // Chunks and box only grow for an owner re-acquiring with another arena, so forced chunks
        // from the earlier footprint are still released later.
        Set<Long> chunks = new LinkedHashSet<>( current == null ? List.<Long>of() : current.chunks() );
        chunks.addAll( chunks( atSlot ) );

        AABB box = ArenaBuilder.box( slot.origin(), footprint );

        if ( current != null )
            box = box.minmax( current.box() );

        held.put( owner, new Held( slot, List.copyOf( chunks ), box ) );

        // Forcing an already forced chunk again is harmless because the chunk set is deduplicated.
        force( chunks, true );

        return slot;
    }

    /**
     * Whether the owner holds a slot whose force-loaded chunks all tick with entities;
     * {@code false} for an owner that holds no slot.
     */
    public boolean isReady( UUID owner )
    {
        Held current = held.get( owner );

        if ( current == null )
            return false;

        for ( long chunk : current.chunks() )
            if ( ! Compat.ticksWithEntities( level, chunk ) )
                return false;

        return true;
    }

    /** Frees the owner's slot, clears its entities and un-forces its chunks. */
    public void release( UUID owner )
    {
        Held current = held.remove( owner );

        if ( current != null )
        {
            // The bit is cleared before cleanup, so the index is free even if clearing entities
            // fails.
            used.clear( current.slot().index() );

            ArenaBuilder.clearEntities( level, current.box() );
            force( current.chunks(), false );
        }
    }

    // Internals -----------------------------------------------------------------------------------

    private static List<Long> chunks( Region footprint )
    {
        // Block to chunk coordinates by shifting right four, which floors negatives; a footprint x
        // of -1..16 covers chunks -1..1.
        int minX = SectionPos.blockToSectionCoord( footprint.min().x() );
        int maxX = SectionPos.blockToSectionCoord( footprint.max().x() );
        int minZ = SectionPos.blockToSectionCoord( footprint.min().z() );
        int maxZ = SectionPos.blockToSectionCoord( footprint.max().z() );

        List<Long> chunks = new ArrayList<>();

        for ( int x = minX; x <= maxX; x++ )
            for ( int z = minZ; z <= maxZ; z++ )
                chunks.add( ChunkPos.pack( x, z ) );

        return chunks;
    }

    private void force( Iterable<Long> chunks, boolean forced )
    {
        for ( long chunk : chunks )
            level.setChunkForced( ChunkPos.getX( chunk ), ChunkPos.getZ( chunk ), forced );
    }
}
