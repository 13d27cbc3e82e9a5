// Plain stand-in for the host's Level.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * A world: block states and block entities kept per chunk (air is not stored), and entities by id.
 * Sounds, particles and level events are taken and dropped.
 */
public abstract class Level {
	public static final ResourceKey<Level> OVERWORLD =
		ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

	private final ResourceKey<Level> dimension;
	private final boolean clientSide;
	protected final Map<Long, LevelChunk> chunks = new HashMap<>();
	protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
	protected long gameTime;

	protected Level(ResourceKey<Level> dimension, boolean clientSide) {
		this.dimension = dimension;
		this.clientSide = clientSide;
	}

	public abstract @Nullable MinecraftServer getServer();

	public ResourceKey<Level> dimension() { return dimension; }

	public boolean isClientSide() { return clientSide; }

	public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

	/**
	 * Always the overworld's type here, whatever the dimension key; the game gives each level its
	 * own.
	 */
	public DimensionType dimensionType() { return DimensionType.OVERWORLD; }

	public long getGameTime() { return gameTime; }

	public boolean isInWorldBounds(BlockPos pos) {
		return pos.getY() >= dimensionType().minY() && pos.getY() < dimensionType().minY() + dimensionType().height();
	}

	/** Every chunk counts as loaded. */
	public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos); }

	/** The chunk if anything was ever set in it, else null. */
	public @Nullable LevelChunk chunkNow(int x, int z) { return chunks.get(ChunkPos.pack(x, z)); }

	private LevelChunk chunkAt(BlockPos pos) {
		return chunks.computeIfAbsent(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4), key -> new LevelChunk());
	}

	public BlockState getBlockState(BlockPos pos) {
		LevelChunk chunk = chunkNow(pos.getX() >> 4, pos.getZ() >> 4);
		BlockState state = chunk == null ? null : chunk.blocks().get(pos);
		return state == null ? Blocks.AIR.defaultBlockState() : state;
	}

	/**
	 * Sets the state, dropping the old block entity when the block changes and making the new
	 * block's; false when nothing changed or the position is out of bounds.
	 */
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		// The flags are ignored here, so no neighbour updates, shape updates or block callbacks
		// happen, unlike the game's setBlock.
		if (!isInWorldBounds(pos)) return false;
		BlockState old = getBlockState(pos);
		if (old == state) return false;
		LevelChunk chunk = chunkAt(pos);
		if (state.isAir()) chunk.blocks().remove(pos);
		else chunk.blocks().put(pos, state);
		BlockEntity entity = chunk.getBlockEntities().get(pos);
		if (entity != null && old.getBlock() != state.getBlock()) {
			chunk.getBlockEntities().remove(pos);
			entity.setRemoved();
			entity = null;
		}
		if (entity != null) entity.setBlockState(state);
		else if (state.getBlock() instanceof EntityBlock block) {
			BlockEntity made = block.newBlockEntity(pos, state);
			if (made != null) {
				made.setLevel(this);
				chunk.getBlockEntities().put(pos, made);
				joined(made);
			}
		}
		return true;
	}

	/** A block entity made in this level is told it joined it, as the game does when it is placed or loaded. */
	protected void joined(BlockEntity entity) { entity.clearRemoved(); }

	public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
		LevelChunk chunk = chunkNow(pos.getX() >> 4, pos.getZ() >> 4);
		return chunk == null ? null : chunk.getBlockEntities().get(pos);
	}

	/**
	 * Does nothing here; the game tells those watching the chunk about the change.
	 */
	public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}

	public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

	public void levelEvent(int type, BlockPos pos, int data) {}

	public void gameEvent(GameEvent event, BlockPos pos, GameEvent.Context context) {}

	public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

	public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
						  float volume, float pitch) {}

	/**
	 * Always true here, and an entity with the same id replaces the old one; the game refuses an
	 * entity whose UUID is already in the level.
	 */
	public boolean addFreshEntity(Entity entity) {
		entity.setLevel(this);
		entities.put(entity.getId(), entity);
		return true;
	}

	/** Called by {@link Entity#discard}. */
	public void removeEntity(Entity entity) { entities.remove(entity.getId()); }

	public @Nullable Entity getEntity(int id) { return entities.get(id); }

	public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
		List<T> found = new ArrayList<>();
		for (Entity entity : entities.values()) {
			T cast = test.tryCast(entity);
			if (cast != null && entity.getBoundingBox().intersects(box) && filter.test(cast)) found.add(cast);
		}
		return found;
	}

	/** Every entity the test accepts, wherever it is. */
	public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
		return getEntities(test, new AABB(-3e7, -3e7, -3e7, 3e7, 3e7, 3e7), filter);
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
		return getEntities(EntityTypeTest.forClass(type), box, filter);
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
		return getEntitiesOfClass(type, box, entity -> true);
	}

	/** No block that is not air in the entity's box. */
	public boolean noCollision(Entity entity) {
		AABB box = entity.getBoundingBox();
		for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX(), box.minY(), box.minZ()),
				BlockPos.containing(box.maxX() - 1e-7, box.maxY() - 1e-7, box.maxZ() - 1e-7)))
			if (!getBlockState(pos).isAir()) return false;
		return true;
	}

	/** No entity but {@code except} in {@code box}. */
	public boolean isUnobstructed(@Nullable Entity except, AABB box) {
		return getEntitiesOfClass(Entity.class, box, entity -> entity != except).isEmpty();
	}

	public abstract List<? extends Player> players();
}
