/*
 * Keeps a bounded world in plain maps: solid blocks by position, entities by id, one inventory per
 * entity, and container contents by position. The entity and inventory maps change together, since
 * spawning fills both and removing clears both. Blocks and containers are coupled too: every
 * successful block write drops the stored contents at that cell. Callers read through blockAt,
 * entity, inventoryOf and containerAt. Writes go through setBlock, moveEntity, turnEntity, give,
 * take, store and withdraw, and each returns false and changes nothing when a rule refuses it.
 */
package telretra.content.sim;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import telretra.content.ContentId;
import telretra.content.world.BlockPattern;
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
 * The in-memory world of headless runs, bounded by a region. It follows the live level's
 * rules so that simulated and live runs agree: writes only inside the bounds, no breaking air,
 * unbreakable or Telretra blocks, placing only into replaceable cells, moves only into air and
 * one entity to a cell, item moves all or nothing, and storage only in chests and barrels.
 */
public final class GridWorld implements WorldAccess, EntityAccess, InventoryAccess {

    /** Slots of an entity spawned without an inventory. */
    public static final int ENTITY_SLOTS = 16;

    /** Slots of a chest or barrel. */
    public static final int CONTAINER_SLOTS = 27;

    /**
     * containerAt compares only the block id, so a chest with any properties still counts as a
     * container.
     */
    private static final Set<ContentId> CONTAINERS = Set.of(mc("chest"), mc("trapped_chest"), mc("barrel"));
    /**
     * Consulted only when breaking; placing over bedrock is already refused because it is neither
     * air nor replaceable.
     */
    private static final Set<ContentId> UNBREAKABLE = Set.of(mc("bedrock"), mc("barrier"));
    /**
     * Non-air blocks that a placement may overwrite; setting stone where water stands succeeds.
     */
    private static final Set<ContentId> REPLACEABLE =
            Set.of(mc("water"), mc("lava"), mc("short_grass"), mc("tall_grass"), mc("fern"));

    private final Region bounds;
    /**
     * Never holds air, because air writes remove the entry and pattern blocks exclude air; an
     * absent cell reads as air.
     */
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /**
     * Sorted by id, so entities() lists them in spawn order.
     */
    private final Map<Long, EntityState> entities = new TreeMap<>();
    private final Map<Long, Inventory> inventories = new HashMap<>();
    /**
     * Holds only contents written by a successful store or withdraw; an untouched chest has no
     * entry.
     */
    private final Map<BlockPos, Inventory> containers = new HashMap<>();
    /**
     * Ids are not reused after an entity is removed.
     */
    private long nextId = 1;

    /** An empty (all air) world. */
    public GridWorld(Region bounds) {
        this.bounds = bounds;
    }

    /** A world of the pattern's blocks, bounded by the pattern placed at the origin. */
    public static GridWorld fromPattern(BlockPattern pattern) {
        // A pattern of size (3,2,3) gives bounds from (0,0,0) to (2,1,2).
        GridWorld world = new GridWorld(pattern.regionAt(new BlockPos(0, 0, 0)));
        // At origin (0,0,0) the pattern's local positions are already absolute ones.
        world.blocks.putAll(pattern.blocks());
        return world;
    }

    private static ContentId mc(String path) {
        return new ContentId("minecraft", path);
    }

    // WorldAccess -----------------------------------------------------------------------------

    @Override
    public Region bounds() {
        return bounds;
    }

    @Override
    public BlockState blockAt(BlockPos pos) {
        return blocks.getOrDefault(pos, BlockState.AIR);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state) {
        if (!bounds.contains(pos)) {
            return false;
        }
        BlockState current = blockAt(pos);
        // Writing air means breaking, which is refused on air, unbreakable blocks and the telretra
        // namespace.
        if (state.isAir()) {
            if (current.isAir() || UNBREAKABLE.contains(current.id())
                    || current.id().namespace().equals("telretra")) {
                return false;
            }
            blocks.remove(pos);
        } else {
            // A solid block, including a chest, cannot be overwritten by another solid block; it
            // must be broken first.
            if (!current.isAir() && !REPLACEABLE.contains(current.id())) {
                return false;
            }
            blocks.put(pos, state);
        }
        // A container's contents go with its block.
        containers.remove(pos);
        return true;
    }

    @Override
    public boolean setBlock(long actor, BlockPos pos, BlockState state) {
        // The actor is ignored, so every caller meets the same rules.
        return setBlock(pos, state);
    }

    // EntityAccess ----------------------------------------------------------------------------

    @Override
    public List<EntityState> entities() {
        return List.copyOf(entities.values());
    }

    @Override
    public Optional<EntityState> entity(long id) {
        return Optional.ofNullable(entities.get(id));
    }

    @Override
    public EntityState spawn(ContentId type, BlockPos position, Direction facing) {
        // By default an entity gets ENTITY_SLOTS empty stacks.
        return spawn(type, position, facing, new Inventory(Collections.nCopies(ENTITY_SLOTS, ItemStack.EMPTY)));
    }

    /** Spawns an entity holding {@code inventory}; ids count up from 1. */
    public EntityState spawn(ContentId type, BlockPos position, Direction facing, Inventory inventory) {
        // The first spawn gets id 1 and leaves nextId at 2.
        EntityState entity = new EntityState(nextId++, type, position, facing);
        entities.put(entity.id(), entity);
        inventories.put(entity.id(), inventory);
        return entity;
    }

    @Override
    public boolean remove(long id) {
        // The result tells only whether the entity existed, not whether it had an inventory.
        inventories.remove(id);
        return entities.remove(id) != null;
    }

    @Override
    public boolean moveEntity(long id, BlockPos destination) {
        EntityState entity = entities.get(id);
        // The entity's own cell does not count as occupied, so moving it onto its own position
        // succeeds when that cell is air.
        if (entity == null || !bounds.contains(destination) || !blockAt(destination).isAir()
                || entities.values().stream().anyMatch(other -> other.id() != id && other.position().equals(destination))) {
            return false;
        }
        entities.put(id, entity.at(destination));
        return true;
    }

    @Override
    public boolean turnEntity(long id, Direction facing) {
        EntityState entity = entities.get(id);
        if (entity == null) {
            return false;
        }
        // Only the facing changes; id, type and position are kept.
        entities.put(id, new EntityState(id, entity.type(), entity.position(), facing));
        return true;
    }

    // InventoryAccess -------------------------------------------------------------------------

    @Override
    public Optional<Inventory> inventoryOf(long entityId) {
        return Optional.ofNullable(inventories.get(entityId));
    }

    @Override
    public Optional<Inventory> containerAt(BlockPos pos) {
        if (!CONTAINERS.contains(blockAt(pos).id())) {
            return Optional.empty();
        }
        // getOrDefault does not store the empty default, so a fresh chest stays out of containers
        // until a change succeeds.
        return Optional.of(containers.getOrDefault(
                pos, new Inventory(Collections.nCopies(CONTAINER_SLOTS, ItemStack.EMPTY))));
    }

    @Override
    public boolean give(long entityId, ItemStack stack) {
        // A stack that does not fit leaves the inventory unchanged and returns false.
        return change(inventories, entityId, inventoryOf(entityId), inventory -> inventory.added(stack));
    }

    @Override
    public boolean take(long entityId, ItemStack stack) {
        return change(inventories, entityId, inventoryOf(entityId), inventory -> inventory.removed(stack));
    }

    @Override
    public boolean store(BlockPos pos, ItemStack stack) {
        // At a non-container cell containerAt is empty, so the store fails.
        return change(containers, pos, containerAt(pos), inventory -> inventory.added(stack));
    }

    @Override
    public boolean withdraw(BlockPos pos, ItemStack stack) {
        return change(containers, pos, containerAt(pos), inventory -> inventory.removed(stack));
    }

    @Override
    public boolean store(long actor, BlockPos pos, ItemStack stack) {
        return store(pos, stack);
    }

    @Override
    public boolean withdraw(long actor, BlockPos pos, ItemStack stack) {
        return withdraw(pos, stack);
    }

    /** Replaces an inventory by its changed form; false when there is none or the change fails. */
    private static <K> boolean change(Map<K, Inventory> store, K key, Optional<Inventory> current,
            Function<Inventory, Optional<Inventory>> change) {
        // A missing inventory and a refused change both give empty, and the map is written only on
        // success, so item moves are all or nothing.
        Optional<Inventory> next = current.flatMap(change);
        next.ifPresent(inventory -> store.put(key, inventory));
        return next.isPresent();
    }
}
