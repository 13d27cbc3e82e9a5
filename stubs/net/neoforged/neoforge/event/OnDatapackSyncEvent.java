// Plain stand-in for the loader's OnDatapackSyncEvent.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/** Data packs are sent to one joining player, or (player null) to all after a reload. */
public class OnDatapackSyncEvent extends Event {
	private final PlayerList playerList;
	private final @Nullable ServerPlayer player;

	public OnDatapackSyncEvent(PlayerList playerList, @Nullable ServerPlayer player) {
		this.playerList = playerList;
		this.player = player;
	}

	public PlayerList getPlayerList() { return playerList; }

	public @Nullable ServerPlayer getPlayer() { return player; }
}
