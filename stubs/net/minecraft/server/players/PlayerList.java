// Plain stand-in for the host's PlayerList.
package net.minecraft.server.players;

import java.util.*;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/** The players logged in, in login order. */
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
}
