/*
 * Wraps level-wide world, entity and inventory ports so a mission arena can be driven in its own
 * coordinates. Each call first checks the arena-relative position or entity against the arena
 * bounds. If it passes, the position is shifted by the slot origin and the call is delegated, and
 * entity results come back through the reverse shift. The delegated ports hold all the state. The
 * view adds only the origin and the bounds, so two views over the same level and origin see the
 * same blocks and entities.
 */
package telretra.common.arena;

import java.util.List;
import java.util.Optional;

import telretra.common.automaton.LevelWorldAccess;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.EntityAccess;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.InventoryAccess;
import telretra.content.world.ItemStack;
import telretra.content.world.Region;
import telretra.content.world.WorldAccess;

/**
 * A mission arena seen through the backend port interfaces, in arena-relative coordinates, so
 * callers never see where in the world their arena stands.
 *
 * <p>Every port action is clipped to {@linkplain #bounds}: reads outside give air or nothing,
 * writes outside fail, and entities outside are not visible.
 */
public record ArenaView( WorldAccess world, EntityAccess entityPort, InventoryAccess inventories,
                         BlockPos origin, Region local ) implements WorldAccess, EntityAccess, InventoryAccess
{
    /** A view of the level's arena, positioned at the slot {@code origin}. */
    public static ArenaView of( LevelWorldAccess level, net.minecraft.core.BlockPos origin, Arena arena )
    {
        // The one level access fills all three ports. The bounds stay arena-relative, so clipping
        // compares local positions without shifting them.
        return new ArenaView( level, level, level, new BlockPos( origin.getX(),
                                                                 origin.getY(),
                                                                 origin.getZ() ),
                              arena.bounds() );
    }

    /** The level-absolute position of an arena-relative one. */
    public BlockPos toLevel( BlockPos pos )
    {
        // Worked example: with origin (256, 64, 0), local (3, 1, 2) maps to level (259, 65, 2),
        // and toLocal maps it back.
        return pos.plus( origin );
    }

    /** The arena-relative position of a level-absolute one. */
    public BlockPos toLocal( BlockPos pos )
    {
        return pos.offset( -origin.x(), -origin.y(), -origin.z() );
    }

    /**
     * Rebases a level-space entity snapshot into arena coordinates before it leaves the view.
     */
    private EntityState toLocal( EntityState entity )
    {
        return entity.at( toLocal( entity.position() ) );
    }

    /**
     * Tests a level-space entity by converting its position to local first, because the bounds are
     * held in local coordinates.
     */
    private boolean inside( EntityState levelEntity )
    {
        return local.contains( toLocal( levelEntity.position() ) );
    }

    // WorldAccess ---------------------------------------------------------------------------------

    @Override
    public Region bounds()
    {
        return local;
    }

    @Override
    public BlockState blockAt( BlockPos pos )
    {
        // A read outside the bounds returns air without consulting the level, so a block just past
        // the arena edge looks empty even if it is solid.
        return local.contains( pos ) ? world.blockAt( toLevel( pos ) ) : BlockState.AIR;
    }

    @Override
    public boolean setBlock( BlockPos pos, BlockState state )
    {
        // The bounds check runs first, so a write outside fails and never reaches the level.
        return local.contains( pos ) && world.setBlock( toLevel( pos ), state );
    }

    @Override
    public boolean setBlock( long actor, BlockPos pos, BlockState state )
    {
        return local.contains( pos ) && world.setBlock( actor, toLevel( pos ), state );
    }

    // EntityAccess --------------------------------------------------------------------------------

    @Override
    public List<EntityState> entities()
    {
        // Filtering runs before rebasing. The order matters because inside expects level
        // coordinates, while toLocal produces local ones.
        return entityPort.entities().stream()
                         .filter( this::inside )
                         .map( this::toLocal )
                         .toList();
    }

    @Override
    public Optional<EntityState> entity( long id )
    {
        // An entity that exists but stands outside the arena yields empty, the same as an unknown
        // id. The other entity and inventory calls use this lookup as their guard.
        return entityPort.entity( id ).filter( this::inside ).map( this::toLocal );
    }

    @Override
    public EntityState spawn( ContentId type, BlockPos position, Direction facing )
    {
        // Unlike the boolean port calls, a spawn outside the arena throws instead of returning a
        // failure.
        if ( ! local.contains( position ) )
            throw new IllegalArgumentException( position + " is outside the arena " + local );

        return toLocal( entityPort.spawn( type, toLevel( position ), facing ) );
    }

    @Override
    public boolean remove( long id )
    {
        // Only entities currently inside the arena can be removed.
        return entity( id ).isPresent() && entityPort.remove( id );
    }

    @Override
    public boolean moveEntity( long id, BlockPos destination )
    {
        // Both ends are checked: the destination must lie in the arena and the entity must already
        // be inside, so an entity outside cannot be pulled in.
        return local.contains( destination ) && entity( id ).isPresent()
                   && entityPort.moveEntity( id, toLevel( destination ) );
    }

    @Override
    public boolean turnEntity( long id, Direction facing )
    {
        return entity( id ).isPresent() && entityPort.turnEntity( id, facing );
    }

    // InventoryAccess -----------------------------------------------------------------------------

    @Override
    public Optional<Inventory> inventoryOf( long entityId )
    {
        // The entity lookup limits inventory access to entities inside the arena.
        return entity( entityId ).isPresent() ? inventories.inventoryOf( entityId ) : Optional.empty();
    }

    @Override
    public Optional<Inventory> containerAt( BlockPos pos )
    {
        return local.contains( pos ) ? inventories.containerAt( toLevel( pos ) ) : Optional.empty();
    }

    @Override
    public boolean give( long entityId, ItemStack stack )
    {
        return entity( entityId ).isPresent() && inventories.give( entityId, stack );
    }

    @Override
    public boolean take( long entityId, ItemStack stack )
    {
        return entity( entityId ).isPresent() && inventories.take( entityId, stack );
    }

    @Override
    public boolean store( BlockPos pos, ItemStack stack )
    {
        // Container positions follow the same clip as blocks, so a position outside gives false.
        return local.contains( pos ) && inventories.store( toLevel( pos ), stack );
    }

    @Override
    public boolean withdraw( BlockPos pos, ItemStack stack )
    {
        return local.contains( pos ) && inventories.withdraw( toLevel( pos ), stack );
    }

    @Override
    public boolean store( long actor, BlockPos pos, ItemStack stack )
    {
        return local.contains( pos ) && inventories.store( actor, toLevel( pos ), stack );
    }

    @Override
    public boolean withdraw( long actor, BlockPos pos, ItemStack stack )
    {
        return local.contains( pos ) && inventories.withdraw( actor, toLevel( pos ), stack );
    }
}
