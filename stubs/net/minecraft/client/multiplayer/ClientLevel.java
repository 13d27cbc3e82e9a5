// Plain stand-in for the host's ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The level as the client sees it: the in-process server's level, whose blocks, entities and time it shows as synced. */
public class ClientLevel extends Level {
	private final Level shown;

	public ClientLevel(Level shown) {
		super(shown.dimension(), true);
		this.shown = shown;
	}

	public BlockState getBlockState(BlockPos pos) { return shown.getBlockState(pos); }

	public @Nullable Entity getEntity(int id) { return shown.getEntity(id); }

	public long getGameTime() { return shown.getGameTime(); }

	public @Nullable MinecraftServer getServer() { return null; }

	public List<? extends Player> players() {
		return entities.values().stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
	}
}
