// Plain stand-in for the host's ServerLevel.
package net.minecraft.server.level;

import com.google.gson.*;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

import org.jspecify.annotations.Nullable;

/**
 * The server's level: it ticks its entities, keeps forced chunks and its saved data, and saves its
 * blocks and block entities as {@code blocks.json} beside its data folder, and its entities but
 * players, each with its type id and its own save data, as {@code entities.json}.
 */
public class ServerLevel extends Level {
	private final MinecraftServer server;
	private final Path file, entityFile;
	private final ServerChunkCache chunkSource = new ServerChunkCache(this);
	private final Random random = new Random();
	private final DimensionDataStorage dataStorage;
	private final LongSet forced = new LongSet();
	/**
	 * Fixed here, unlike the game, where the shared spawn is the world's own.
	 */
	private final BlockPos spawn = new BlockPos(0, 64, 0);
	/**
	 * The block entities {@link #load} read, told they joined at the first tick: in the game a saved
	 * chunk's block entities join as it loads around a player, once the server runs.
	 */
	private @Nullable List<BlockEntity> joining;

	public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
		super(dimension, false);
		this.server = server;
		this.dataStorage = new DimensionDataStorage(dataFolder);
		this.file = dataFolder.resolveSibling("blocks.json");
		this.entityFile = dataFolder.resolveSibling("entities.json");
	}

	/** Writes the saved data, then the blocks, then the entities. */
	public void save() throws IOException {
		dataStorage.saveAll();
		JsonArray blocks = new JsonArray();
		for (LevelChunk chunk : chunks.values()) chunk.blocks().forEach((pos, state) -> {
			JsonArray block = new JsonArray();
			List.of(pos.getX(), pos.getY(), pos.getZ()).forEach(block::add);
			block.add(BlockState.CODEC.encodeStart(JsonOps.INSTANCE, state).result().orElseThrow());
			BlockEntity entity = chunk.getBlockEntities().get(pos);
			if (entity != null) block.add(NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, entity.saveWithoutMetadata(registryAccess())));
			blocks.add(block);
		});
		Files.createDirectories(file.getParent());
		Files.writeString(file, blocks.toString());
		JsonArray saved = new JsonArray();
		for (Entity entity : entities.values()) {
			Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
			if (type == null || entity instanceof ServerPlayer) continue;
			TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
			output.putString("id", type.toString());
			entity.saveWithoutId(output);
			saved.add(NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, output.buildResult()));
		}
		Files.writeString(entityFile, saved.toString());
	}

	/** Reads back what {@link #save} wrote; false when nothing was saved. */
	public boolean load() throws IOException {
		if (!Files.isRegularFile(file)) return false;
		joining = new ArrayList<>();
		for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
			JsonArray block = element.getAsJsonArray();
			BlockPos pos = new BlockPos(block.get(0).getAsInt(), block.get(1).getAsInt(), block.get(2).getAsInt());
			BlockState.CODEC.parse(JsonOps.INSTANCE, block.get(3)).result().ifPresent(state -> setBlock(pos, state, Block.UPDATE_ALL));
			if (block.size() > 4 && getBlockEntity(pos) != null
					&& JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, block.get(4)) instanceof CompoundTag tag)
				getBlockEntity(pos).loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), tag));
		}
		if (Files.isRegularFile(entityFile)) for (JsonElement element : JsonParser.parseString(Files.readString(entityFile)).getAsJsonArray())
			if (JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, element) instanceof CompoundTag tag) {
				ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), tag);
				input.getString("id").flatMap(id -> BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id)))
					.map(type -> type.create(this, EntitySpawnReason.LOAD)).ifPresent(entity -> {
						entity.load(input);
						addFreshEntity(entity);
					});
			}
		return true;
	}

	protected void joined(BlockEntity entity) {
		if (joining != null) joining.add(entity);
		else super.joined(entity);
	}

	public MinecraftServer getServer() { return server; }

	public ServerChunkCache getChunkSource() { return chunkSource; }

	public DimensionDataStorage getDataStorage() { return dataStorage; }

	public StructureTemplateManager getStructureManager() { return server.getStructureManager(); }

	public long getSeed() { return server.getSeed(); }

	public @Nullable Entity getEntity(UUID id) {
		for (Entity entity : entities.values()) if (entity.getUUID().equals(id)) return entity;
		return null;
	}

	public List<ServerPlayer> players() {
		List<ServerPlayer> players = new ArrayList<>();
		for (Entity entity : entities.values()) if (entity instanceof ServerPlayer player) players.add(player);
		return players;
	}

	public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
		return players().stream().filter(filter).toList();
	}

	/**
	 * One game tick: the clock, the random ticks (each crop picked about 3 times in 4096 ticks, the game's
	 * default rate), then every entity in the order it was added.
	 */
	public void tick() {
		if (joining != null) joining.forEach(super::joined);
		joining = null;
		gameTime++;
		// A crop's growth only replaces the state at its position, which leaves the iteration intact.
		for (LevelChunk chunk : chunks.values()) chunk.blocks().forEach((pos, state) -> {
			if (state.getBlock() instanceof CropBlock crop && random.nextInt(4096) < 3) crop.randomTick(state, this, pos, random);
		});
		for (Entity entity : List.copyOf(entities.values())) {
			if (entity.isRemoved()) continue;
			entity.setOldPosAndRot();
			entity.tickCount++;
			entity.tick();
		}
	}

	public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
														 double dx, double dy, double dz, double speed) {
		// Sends nothing and returns 0; the game sends to nearby players and returns how many got
		// it.
		return 0;
	}

	/**
	 * Does nothing; the game sends the crack stage to nearby players.
	 */
	public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}

	public BlockPos getSharedSpawnPos() { return spawn; }

	/** Every chunk is loaded in the stand-in, so its entities always tick. */
	public boolean areEntitiesActuallyLoadedAndTicking(ChunkPos chunk) { return true; }

	public boolean setChunkForced(int x, int z, boolean forced) {
		long chunk = ChunkPos.pack(x, z);
		return forced ? this.forced.add(chunk) : this.forced.remove(chunk);
	}

	public LongSet getForceLoadedChunks() { return forced; }

	/** A set of packed chunk positions. */
	public static final class LongSet extends LinkedHashSet<Long> {
		public long[] toLongArray() { return stream().mapToLong(Long::longValue).toArray(); }
	}
}
