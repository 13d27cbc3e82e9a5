// Plain stand-in for the host's ServerLevel.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.*;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jspecify.annotations.Nullable;

/** The server's level: it ticks its entities, keeps forced chunks and its saved data. */
public class ServerLevel extends Level {
	private final MinecraftServer server;
	private final ServerChunkCache chunkSource = new ServerChunkCache(this);
	private final DimensionDataStorage dataStorage;
	private final LongSet forced = new LongSet();
	private BlockPos spawn = new BlockPos(0, 0, 0);

	public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
		super(dimension, false);
		this.server = server;
		this.dataStorage = new DimensionDataStorage(dataFolder);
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
		return players().stream().filter(filter).map(p -> (ServerPlayer) p).toList();
	}

	/** One game tick: the clock, then every entity in the order it was added. */
	public void tick() {
		gameTime++;
		for (Entity entity : List.copyOf(entities.values())) {
			if (entity.isRemoved()) continue;
			entity.setOldPosAndRot();
			entity.tickCount++;
			entity.tick();
		}
	}

	public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
														 double dx, double dy, double dz, double speed) {
		return 0;
	}

	public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}

	public BlockPos getSharedSpawnPos() { return spawn; }

	public void setDefaultSpawnPos(BlockPos spawn) { this.spawn = spawn; }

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
