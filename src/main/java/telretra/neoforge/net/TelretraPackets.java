package telretra.neoforge.net;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import telretra.common.net.PayloadType;
import telretra.common.net.Payloads;
import telretra.common.net.ServerNet;
import telretra.compat.transport.TelretraPayload;

/** Server-side NeoForge payload plumbing: hands the shared server core its sender and receivers. */
public final class TelretraPackets {

	/** Protocol version of the payload registrar. */
	public static final String PROTOCOL_VERSION = "1";

	/**
	 * Holds only static wiring and is never instantiated.
	 */
	private TelretraPackets() {}

	/** Wires {@link ServerNet} to NeoForge and registers every payload type, with a receiver for the to-server ones. */
	public static void register(RegisterPayloadHandlersEvent event) {
		// outbound: funnel every server send through the single TelretraPayload carrier
		ServerNet.setSender((player, type, payload) ->
				PacketDistributor.sendToPlayer(player, new TelretraPayload(type, payload)));

		// inbound: hand each to-server payload from a server player to its type's handler
		var registrar = event.registrar(PROTOCOL_VERSION);
		// Every payload type must be registered in both directions, or its channel is not
		// negotiated and the peer cannot send it.
		for (PayloadType<?> type : Payloads.ALL) {
			if (type.toServer()) {
				// Uses the same typeOf id the client checks with hasChannel, so the two stay in
				// step.
				registrar.playToServer(TelretraPayload.typeOf(type), TelretraPayload.codecOf(type).cast(), (packet, ctx) -> {
					// Payloads whose sender is not a server player are dropped.
					if (ctx.player() instanceof ServerPlayer sp) type.handle(sp, packet.value());
				});
			} else {
				// To-client types get only a codec; the server never receives them.
				registrar.playToClient(TelretraPayload.typeOf(type), TelretraPayload.codecOf(type).cast());
			}
		}
	}
}
