package telretra.common.automaton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.compat.stack.StackData;
import telretra.compat.world.BlockEvent;
import telretra.compat.world.Compat;
import telretra.content.ContentId;
import telretra.content.world.Direction;
import telretra.content.world.EntityAccess;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.InventoryAccess;
import telretra.content.world.ItemStack;
import telretra.content.world.Region;
import telretra.content.world.WorldAccess;

/**
 * A {@link WorldAccess}, {@link EntityAccess} and {@link InventoryAccess} over a
 * {@link ServerLevel}.
 */
public final class LevelWorldAccess implements WorldAccess, EntityAccess, InventoryAccess {
  /** Horizontal extent of {@link #bounds()} in each direction. */
  private static final int HORIZONTAL_LIMIT = 30_000_000;

  private final ServerLevel level;
  /**
   * The first position each automaton was refused at outside its owner's
   * construction zone, until taken by {@link #takeZoneRefusals()}.
   */
  private final Map<Long, BlockPos> zoneRefusals = new LinkedHashMap<>();

  /** Canonical snapshots, keyed by the identity of the level state they snapshot. */
  private final IdentityHashMap<BlockState, telretra.content.world.BlockState> states =
      new IdentityHashMap<>();

  public LevelWorldAccess(ServerLevel level) {
    this.level = level;
  }

  static BlockPos toLevel(telretra.content.world.BlockPos pos) {
    return new BlockPos(pos.x(), pos.y(), pos.z());
  }

  static telretra.content.world.BlockPos fromLevel(BlockPos pos) {
    return new telretra.content.world.BlockPos(pos.getX(), pos.getY(), pos.getZ());
  }

  static ContentId idOf(Identifier identifier) {
    return new ContentId(identifier.getNamespace(), identifier.getPath());
  }

  private static Identifier toIdentifier(ContentId id) {
    return Identifier.fromNamespaceAndPath(id.namespace(), id.path());
  }

  /** A container's contents as neutral item stacks, one per slot. */
  static Inventory inventoryOf(net.minecraft.world.Container container) {
    List<ItemStack> slots = new ArrayList<>();
    for (int slot = 0; slot < container.getContainerSize(); slot++) {
      net.minecraft.world.item.ItemStack stack = container.getItem(slot);
      slots.add(
          stack.isEmpty()
              ? ItemStack.EMPTY
              : new ItemStack(idOf(BuiltInRegistries.ITEM.getKey(stack.getItem())),
                  stack.getCount()));
    }
    return new Inventory(slots);
  }

  @Override
  public Region bounds() {
    // What is placeable, not what is loaded.
    int minY = level.dimensionType().minY();
    return new Region(
        new telretra.content.world.BlockPos(-HORIZONTAL_LIMIT, minY, -HORIZONTAL_LIMIT),
        new telretra.content.world.BlockPos(HORIZONTAL_LIMIT, minY + level.dimensionType().height() - 1,
            HORIZONTAL_LIMIT));
  }

  @Override
  public telretra.content.world.BlockState blockAt(telretra.content.world.BlockPos pos) {
    return states.computeIfAbsent(level.getBlockState(toLevel(pos)), LevelWorldAccess::canonical);
  }

  /** State-space → {@link telretra.content.world.BlockState} with defaults elided. */
  static telretra.content.world.BlockState canonical(BlockState state) {
    if (state.isAir()) {
      return telretra.content.world.BlockState.AIR;
    }
    ContentId id = idOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    BlockState initial = state.getBlock().defaultBlockState();
    // The default state maps to a bare id with no properties, so equal states always compare
    // equal.
    if (state.equals(initial)) {
      return new telretra.content.world.BlockState(id);
    }
    // Sorted by name, so the same state always yields the same property order; only values that
    // differ from the default are kept.
    Map<String, String> properties = new java.util.TreeMap<>();
    for (Property<?> property : state.getProperties()) {
      if (!state.getValue(property).equals(initial.getValue(property))) {
        properties.put(property.getName(), valueName(property, state));
      }
    }
    return new telretra.content.world.BlockState(id, properties);
  }

  private static <T extends Comparable<T>> String valueName(Property<T> property, BlockState state) {
    return property.getName(state.getValue(property));
  }

  /**
   * The raw write, without any actor's permission checks: it checks only that
   * the spot is in bounds and loaded, and that the block there may be broken or
   * replaced.
   */
  @Override
  public boolean setBlock(telretra.content.world.BlockPos pos, telretra.content.world.BlockState state) {
    BlockPos at = toLevel(pos);
    // Bounds are checked before loading, so writes never reach outside the placeable space or into
    // unloaded chunks.
    if (!bounds().contains(pos) || !level.isLoaded(at)) {
      return false;
    }
    BlockState current = level.getBlockState(at);
    if (state.isAir()) {
      // Air, unbreakable blocks and Telretra's own blocks are never broken.
      if (current.isAir() || current.getDestroySpeed(level, at) < 0f
          || BuiltInRegistries.BLOCK.getKey(current.getBlock()).getNamespace().equals("telretra")) {
        return false;
      }
      return level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
    Optional<BlockState> block = toLevel(state);
    // Placing never overwrites a block the compat layer calls non-replaceable; an unresolvable
    // state is refused too.
    if (block.isEmpty() || !Compat.replaceable(current)) {
      return false;
    }
    return level.setBlock(at, block.get(), Block.UPDATE_ALL);
  }

  /** {@link telretra.content.world.BlockState} → state-space, or nothing if unresolvable. */
  public static Optional<BlockState> toLevel(telretra.content.world.BlockState state) {
    Optional<BlockState> result =
        BuiltInRegistries.BLOCK.getOptional(toIdentifier(state.id())).map(Block::defaultBlockState);
    for (var property : state.properties().entrySet()) {
      // Each property must exist on the block and parse; one unknown name or value empties the
      // whole result.
      result = result.flatMap(current -> withValue(current,
          current.getBlock().getStateDefinition().getProperty(property.getKey()),
          property.getValue()));
    }
    return result;
  }

  private static <T extends Comparable<T>> Optional<BlockState> withValue(
      BlockState state, @Nullable Property<T> property, String value) {
    return property == null
        ? Optional.empty()
        : property.getValue(value).map(parsed -> state.setValue(property, parsed));
  }

  /**
   * A world write, attributed to the automaton that intends it.
   *
   * <p>Two gates: the bot's own area, where it has one, and otherwise its
   * owner's construction zone. A successful write plays the break effect or
   * place sound, and reports a block event when the actor is a bot.
   */
  @Override
  public boolean setBlock(
      long actor, telretra.content.world.BlockPos pos, telretra.content.world.BlockState state) {
    BlockPos at = toLevel(pos);
    // The area and zone gates run first; the raw write then repeats the bounds and loaded checks.
    if (!allowed(actor, pos) || !inZone(actor, pos) || !level.isLoaded(at)) {
      return false;
    }
    // Read before the write, since the effect and the break event need the block that was removed.
    BlockState before = level.getBlockState(at);
    if (!setBlock(pos, state)) {
      return false;
    }
    // Block events are reported only for an automaton actor.
    @Nullable MinerEntity bot = miner(actor);
    if (state.isAir()) {
      // No break particles for fire, which is put out rather than destroyed.
      if (!(before.getBlock() instanceof BaseFireBlock)) {
        // 2001: block-destroy particles and sound.
        level.levelEvent(2001, at, Block.getId(before));
      }
      // Reported through the compat layer so other listeners see the bot's break.
      if (bot != null) {
        Compat.blockEvent(level, BlockEvent.DESTROY, at, bot, before);
      }
    } else {
      // Read back after the write, so the sound and the event use the state the level actually
      // stored.
      BlockState placed = level.getBlockState(at);
      SoundType sound = placed.getSoundType();
      level.playSound(
          null,
          at,
          sound.getPlaceSound(),
          SoundSource.BLOCKS,
          (sound.getVolume() + 1.0F) / 2.0F,
          sound.getPitch() * 0.8F);
      if (bot != null) {
        Compat.blockEvent(level, BlockEvent.PLACE, at, bot, placed);
      }
    }
    return true;
  }

  /**
   * Is {@code actor} authorized to write at {@code target}? An actor with no bot
   * behind it is unconstrained; an unbounded bot may write anywhere a plain block
   * write may.
   */
  private boolean allowed(long actor, telretra.content.world.BlockPos target) {
    @Nullable MinerEntity miner = miner(actor);
    // Actor ids that resolve to no live miner, including non-miner entities, pass every gate.
    if (miner == null) {
      return true;
    }
    @Nullable Region area = miner.area().orElse(null);
    if (area != null && !area.contains(target)) {
      TelretraMod.LOGGER.debug(
          "Automaton {} of {} refused at {}: outside its area {}",
          actor,
          miner.owner().map(java.util.UUID::toString).orElse("nobody"),
          target,
          area);
      return false;
    }
    return true;
  }

  /**
   * Does {@code actor} build in its owner's construction zone? Only a bot
   * <em>without</em> an area is held to one; every other actor passes.
   */
  private boolean inZone(long actor, telretra.content.world.BlockPos target) {
    @Nullable MinerEntity miner = miner(actor);
    // An area, when a bot has one, replaces the zone check; allowed already enforced it.
    if (miner == null || miner.area().isPresent()) {
      return true;
    }
    BlockPos at = toLevel(target);
    // A bot with no owner is never in a zone, so it cannot write anywhere.
    if (miner.owner().map(owner -> ConstructionZone.inZone(level, owner, at)).orElse(false)) {
      return true;
    }
    // Remembered so the caller can react through takeZoneRefusals().
    zoneRefusals.putIfAbsent(actor, at);
    TelretraMod.LOGGER.debug(
        "Automaton {} of {} refused at {}: outside its owner's construction zone",
        actor,
        miner.owner().map(java.util.UUID::toString).orElse("nobody"),
        target);
    return false;
  }

  /** The zone refusals recorded since the last call, drained. */
  public Map<Long, BlockPos> takeZoneRefusals() {
    // Copied before clearing so the caller gets a snapshot that later refusals leave untouched.
    Map<Long, BlockPos> taken = new LinkedHashMap<>(zoneRefusals);
    zoneRefusals.clear();
    return taken;
  }

  private List<MinerEntity> miners() {
    List<MinerEntity> miners = new ArrayList<>(Compat.entities(level,MinerEntity.class, e -> !e.isRemoved()));
    // Sorted by entity id so the listing order stays stable from tick to tick.
    miners.sort(Comparator.comparingInt(Entity::getId));
    return miners;
  }

  private @Nullable MinerEntity miner(long id) {
    // The long id is narrowed to the int entity id; removed entities count as absent.
    return level.getEntity((int) id) instanceof MinerEntity miner && !miner.isRemoved()
        ? miner
        : null;
  }

  static EntityState stateOf(MinerEntity miner) {
    return new EntityState(
        miner.entityId(),
        idOf(BuiltInRegistries.ENTITY_TYPE.getKey(miner.getType())),
        fromLevel(miner.blockPos()),
        miner.facing());
  }

  @Override
  public List<EntityState> entities() {
    List<EntityState> states = new ArrayList<>();
    for (MinerEntity miner : miners()) {
      states.add(stateOf(miner));
    }
    return states;
  }

  @Override
  public Optional<EntityState> entity(long id) {
    MinerEntity miner = miner(id);
    return miner == null ? Optional.empty() : Optional.of(stateOf(miner));
  }

  @Override
  public EntityState spawn(ContentId type, telretra.content.world.BlockPos position, Direction facing) {
    // A type that cannot be instantiated is an internal error, not an error of the program.
    MinerEntity miner = Compat.summon(TelretraContent.automatonType(type), level);
    if (miner == null) {
      throw new IllegalStateException("Automaton entity type cannot be instantiated: " + type);
    }
    miner.placeAt(toLevel(position), facing);
    level.addFreshEntity(miner);
    return stateOf(miner);
  }

  @Override
  public boolean remove(long id) {
    MinerEntity miner = miner(id);
    if (miner == null) {
      return false;
    }
    miner.discard();
    return true;
  }

  @Override
  public boolean moveEntity(long id, telretra.content.world.BlockPos destination) {
    MinerEntity miner = miner(id);
    BlockPos at = toLevel(destination);
    // Movement checks the area but not the construction zone.
    if (miner == null || !allowed(id, destination)) {
      return false;
    }
    if (!bounds().contains(destination) || !level.isLoaded(at)) {
      return false;
    }
    // Only an air destination is accepted; the automaton never moves into any block.
    if (!level.getBlockState(at).isAir()) {
      return false;
    }
    // One automaton to a cell.
    for (MinerEntity other : miners()) {
      if (!other.equals(miner) && other.blockPos().equals(at)) {
        return false;
      }
    }
    miner.placeAt(at, miner.facing());
    return true;
  }

  @Override
  public boolean turnEntity(long id, Direction facing) {
    MinerEntity miner = miner(id);
    if (miner == null) {
      return false;
    }
    miner.setFacing(facing);
    return true;
  }

  @Override
  public Optional<Inventory> inventoryOf(long entityId) {
    MinerEntity miner = miner(entityId);
    return miner == null ? Optional.empty() : Optional.of(inventoryOf(miner.inventory()));
  }

  private net.minecraft.world.@Nullable Container containerAtLevel(telretra.content.world.BlockPos pos) {
    return level.getBlockEntity(toLevel(pos)) instanceof net.minecraft.world.Container container
        ? container
        : null;
  }

  @Override
  public Optional<Inventory> containerAt(telretra.content.world.BlockPos pos) {
    net.minecraft.world.@Nullable Container container = containerAtLevel(pos);
    return container == null ? Optional.empty() : Optional.of(inventoryOf(container));
  }

  /** A neutral stack as a level stack, with its item alias resolved, or empty for an unknown item. */
  private static Optional<net.minecraft.world.item.ItemStack> toLevel(ItemStack stack) {
    return BuiltInRegistries.ITEM
        .getOptional(toIdentifier(ItemAliases.level(stack.item())))
        .map(item -> new net.minecraft.world.item.ItemStack(item, stack.count()));
  }

  /** Inserts a stack, all or nothing: when the whole stack does not fit, nothing moves. */
  public static boolean insert(net.minecraft.world.Container container, net.minecraft.world.item.ItemStack stack) {
    // Counting the room first makes the insert all or nothing: when it does not fit, no slot is
    // touched.
    int room = 0;
    for (int slot = 0; slot < container.getContainerSize(); slot++) {
      net.minecraft.world.item.ItemStack existing = container.getItem(slot);
      if (existing.isEmpty()) {
        room += stack.getMaxStackSize();
      } else if (StackData.same(existing, stack)) {
        // Clamped at zero, so an overfull stack cannot reduce the room.
        room += Math.max(0, existing.getMaxStackSize() - existing.getCount());
      }
    }
    if (room < stack.getCount()) {
      return false;
    }
    int remaining = stack.getCount();
    // Matching stacks are topped up first, and empty slots are used only for what is left over.
    for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
      net.minecraft.world.item.ItemStack existing = container.getItem(slot);
      if (!existing.isEmpty() && StackData.same(existing, stack)) {
        int moved = Math.min(remaining, existing.getMaxStackSize() - existing.getCount());
        existing.grow(moved);
        remaining -= moved;
      }
    }
    for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
      if (container.getItem(slot).isEmpty()) {
        // For example, 100 of a 64-stack item fill one empty slot with 64 and the next with 36.
        int moved = Math.min(remaining, stack.getMaxStackSize());
        container.setItem(slot, copyOf(stack, moved));
        remaining -= moved;
      }
    }
    container.setChanged();
    return true;
  }

  /**
   * Withdraws a quantity of an item, all or nothing, from the stacks that
   * {@link StackData#plain} accepts; which slots it comes from does not matter.
   */
  static boolean extract(net.minecraft.world.Container container, net.minecraft.world.item.Item item, int count) {
    // As with insert, the total is checked first, so a short container loses nothing.
    int available = 0;
    for (int slot = 0; slot < container.getContainerSize(); slot++) {
      net.minecraft.world.item.ItemStack existing = container.getItem(slot);
      if (plain(existing, item)) {
        available += existing.getCount();
      }
    }
    if (available < count) {
      return false;
    }
    int remaining = count;
    for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
      net.minecraft.world.item.ItemStack existing = container.getItem(slot);
      if (plain(existing, item)) {
        int moved = Math.min(remaining, existing.getCount());
        container.removeItem(slot, moved);
        remaining -= moved;
      }
    }
    container.setChanged();
    return true;
  }

  /** A copy of {@code stack} at the given count. */
  private static net.minecraft.world.item.ItemStack copyOf(net.minecraft.world.item.ItemStack stack, int count) {
    net.minecraft.world.item.ItemStack copy = stack.copy();
    copy.setCount(count);
    return copy;
  }

  private static boolean plain(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.Item item) {
    return StackData.plain(stack, item);
  }

  @Override
  public boolean give(long entityId, ItemStack stack) {
    MinerEntity miner = miner(entityId);
    Optional<net.minecraft.world.item.ItemStack> levelStack = toLevel(stack);
    // A missing miner or an unknown item fails quietly with false.
    return miner != null
        && levelStack.isPresent()
        && insert(miner.inventory(), levelStack.get());
  }

  @Override
  public boolean take(long entityId, ItemStack stack) {
    MinerEntity miner = miner(entityId);
    Optional<net.minecraft.world.item.ItemStack> levelStack = toLevel(stack);
    return miner != null
        && levelStack.isPresent()
        && extract(miner.inventory(), levelStack.get().getItem(), stack.count());
  }

  @Override
  public boolean store(telretra.content.world.BlockPos pos, ItemStack stack) {
    net.minecraft.world.@Nullable Container container = containerAtLevel(pos);
    Optional<net.minecraft.world.item.ItemStack> levelStack = toLevel(stack);
    return container != null
        && levelStack.isPresent()
        && insert(container, levelStack.get());
  }

  @Override
  public boolean withdraw(telretra.content.world.BlockPos pos, ItemStack stack) {
    net.minecraft.world.@Nullable Container container = containerAtLevel(pos);
    Optional<net.minecraft.world.item.ItemStack> levelStack = toLevel(stack);
    return container != null
        && levelStack.isPresent()
        && extract(container, levelStack.get().getItem(), stack.count());
  }

  /**
   * An automaton's store: only into a chest or barrel, and only where the actor
   * passes both {@link #allowed} and {@link #inZone}.
   */
  @Override
  public boolean store(long actor, telretra.content.world.BlockPos pos, ItemStack stack) {
    // Cheapest test first; the zone test last, because it records a refusal as a side effect.
    return botChest(pos) && allowed(actor, pos) && inZone(actor, pos) && store(pos, stack);
  }

  @Override
  public boolean withdraw(long actor, telretra.content.world.BlockPos pos, ItemStack stack) {
    return botChest(pos) && allowed(actor, pos) && inZone(actor, pos) && withdraw(pos, stack);
  }

  /** Whether {@code pos} holds a chest or barrel, the storage a bot may fill or empty. */
  private boolean botChest(telretra.content.world.BlockPos pos) {
    BlockEntity entity = level.getBlockEntity(toLevel(pos));
    return entity instanceof ChestBlockEntity || entity instanceof BarrelBlockEntity;
  }

}
