// Plain stand-in for the loader's ClientPacketDistributor.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientPacketDistributor {
	private ClientPacketDistributor() {}

	/** Hands {@code payload} to the server as from the connection's player; dropped while not connected. */
	public static void sendToServer(CustomPacketPayload payload) {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		if (connection != null) NetworkRegistry.deliver(payload, true, connection.remote());
	}
}
