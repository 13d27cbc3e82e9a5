package telretra.neoforge.net;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import telretra.common.net.PayloadType;
import telretra.common.net.Payloads;
import telretra.compat.transport.TelretraPayload;
import telretra.editor.net.ClientNet;

/** Client-side NeoForge payload plumbing: hands the shared client core its sender and receivers. */
public final class ClientPackets {

	/**
	 * Holds only static wiring and is never instantiated.
	 */
	private ClientPackets() {}

	/** Wires {@link ClientNet} to NeoForge and registers a client receiver for every to-client payload. */
	public static void register(RegisterClientPayloadHandlersEvent event) {
		// outbound: funnel every client send through the single TelretraPayload carrier
		ClientNet.setSender((type, payload) ->
				ClientPacketDistributor.sendToServer(new TelretraPayload(type, payload)));
		// capability gate: only send when the server knows the channel
		ClientNet.setCanSend(type -> {
			// The connection is null while not connected to any server.
			var connection = Minecraft.getInstance().getConnection();
			// Lets a client on a server without this mod skip sends instead of failing on an
			// unknown channel.
			return connection != null && connection.hasChannel(TelretraPayload.typeOf(type));
		});
		// inbound: every to-client payload lands on ClientNet.receive
		for (PayloadType<?> type : Payloads.ALL) if (!type.toServer()) {
			// Handles only to-client payloads; the stream codec is registered by the server-side
			// registrar, so only the handler is given here.
			event.register(TelretraPayload.typeOf(type), (packet, ctx) -> ClientNet.receive(type, packet.value(), Minecraft.getInstance()));
		}
	}
}
