// Plain stand-in for the host's PlayerList.
package net.minecraft.server.players;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import org.jspecify.annotations.Nullable;

/** The players logged in, in login order; each saved as {@code playerdata/<uuid>.json} in the world folder. */
public final class PlayerList {
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new ArrayList<>();

	public PlayerList(MinecraftServer server) { this.server = server; }

	public MinecraftServer getServer() { return server; }

	public List<ServerPlayer> getPlayers() { return players; }

	public @Nullable ServerPlayer getPlayer(UUID id) {
		for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
		return null;
	}

	private Path file(ServerPlayer player) {
		return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".json");
	}

	/** Writes the player's saved data, attachments included. */
	public void save(ServerPlayer player) throws IOException {
		TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
		player.saveWithoutId(output);
		Files.createDirectories(file(player).getParent());
		// Writes JSON text, where the game keeps player data as compressed NBT in a uuid.dat file
		// and also saves the player's stats and advancements in this call.
		Files.writeString(file(player), NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, output.buildResult()).toString());
	}

	/** Reads back what {@link #save} wrote, if there is anything. */
	public void load(ServerPlayer player) throws IOException {
		if (!Files.isRegularFile(file(player))) return;
		if (JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, JsonParser.parseString(Files.readString(file(player)))) instanceof CompoundTag saved)
			player.load(TagValueInput.create(ProblemReporter.DISCARDING, RegistryAccess.EMPTY, saved));
	}
}
