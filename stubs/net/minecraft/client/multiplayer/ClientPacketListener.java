// Plain stand-in for the host's ClientPacketListener.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The client's connection to the in-process server, as {@code remote}: the player it speaks for there. */
public class ClientPacketListener {
	private final Player remote;
	private final ClientAdvancements advancements;

	public ClientPacketListener(Player remote) {
		this.remote = remote;
		this.advancements = new ClientAdvancements(remote);
	}

	public Player remote() { return remote; }

	public ClientAdvancements getAdvancements() { return advancements; }

	/** Whether the server registered the payload's channel. */
	public boolean hasChannel(CustomPacketPayload.Type<?> type) { return NetworkRegistry.known(type.id()); }
}
