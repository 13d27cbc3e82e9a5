// Plain stand-in for the host's MinecraftServer.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.*;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/** The server: its levels (the overworld first), players, advancements, world folder and tick count. */
public class MinecraftServer {
	private final Path worldFolder;
	private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
	private final PlayerList players = new PlayerList(this);
	private final StructureTemplateManager structures = new StructureTemplateManager();
	private final Map<Identifier, AdvancementHolder> advancements = new TreeMap<>();
	private final boolean dedicated;
	private final @Nullable UUID owner;
	private final Thread thread = Thread.currentThread();
	private int tickCount;

	/** A dedicated server when {@code owner} is null, else the integrated server of that player. */
	public MinecraftServer(Path worldFolder, @Nullable UUID owner) {
		this.worldFolder = worldFolder;
		this.owner = owner;
		this.dedicated = owner == null;
		addLevel(Level.OVERWORLD);
	}

	/** Adds an empty level for {@code dimension}, saving into its own data folder. */
	public ServerLevel addLevel(ResourceKey<Level> dimension) {
		Identifier id = dimension.identifier();
		Path data = Level.OVERWORLD.equals(dimension) ? worldFolder.resolve("data")
			: worldFolder.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath()).resolve("data");
		return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key, data));
	}

	public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

	public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

	public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

	public PlayerList getPlayerList() { return players; }

	public StructureTemplateManager getStructureManager() { return structures; }

	/** The packs' advancements by id, the launcher's to fill. */
	public Map<Identifier, AdvancementHolder> advancements() { return advancements; }

	public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.id()); }

	/**
	 * Always 0 here; the game returns the world's seed.
	 */
	public long getSeed() { return 0L; }

	public int getTickCount() { return tickCount; }

	public void tickServer() {
		tickCount++;
		levels.values().forEach(ServerLevel::tick);
	}

	public boolean isSameThread() { return Thread.currentThread() == thread; }

	public boolean isDedicatedServer() { return dedicated; }

	public boolean isSingleplayer() { return !dedicated; }

	/** Opened to the local network; the stand-in never is. */
	public boolean isPublished() { return false; }

	/** The integrated server's host player, empty on a dedicated server. */
	public Optional<UUID> getSingleplayerOwner() { return Optional.ofNullable(owner); }
}
