// Plain stand-in for the host's CommandSourceStack.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/** Who runs a command: a player, or the server itself. */
public record CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player) {
	public MinecraftServer getServer() { return server; }

	public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
		if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
		return player;
	}
}
