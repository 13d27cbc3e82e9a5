// Plain stand-in for the host's ClientAdvancements.
package net.minecraft.client.multiplayer;

import java.util.Comparator;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/** The advancements the server sent and the player's progress: in-process, the server's and its player's own. */
public class ClientAdvancements {
	private final ServerPlayer player;

	public ClientAdvancements(Player remote) { this.player = (ServerPlayer) remote; }

	public @Nullable AdvancementHolder get(Identifier id) { return player.getServer().advancements().get(id); }

	/**
	 * Empty here; Minecraft stores the tab and may tell the server.
	 */
	public void setSelectedTab(@Nullable AdvancementHolder tab, boolean tellServer) {}

	/** Every advancement, the roots first, then by id. */
	public List<AdvancementHolder> all() {
		return player.getServer().advancements().values().stream().sorted(Comparator.comparing(a -> a.parent() != null)).toList();
	}

	public PlayerAdvancements progress() { return player.getAdvancements(); }
}
