// Plain stand-in for the host's ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** The level as the client sees it. */
public class ClientLevel extends Level {
	public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

	public @Nullable MinecraftServer getServer() { return null; }

	public List<? extends Player> players() {
		return entities.values().stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
	}
}
