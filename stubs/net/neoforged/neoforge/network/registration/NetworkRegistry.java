// Plain stand-in for the loader's payload channels, passing payloads in-process.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The registered channels. A payload sent to the other side is written with its channel's codec,
 * read back, and handed to that side's handler; without a handler it is dropped.
 */
public final class NetworkRegistry {
	private static final Map<Identifier, StreamCodec<? super ByteBuf, ?>> CODECS = new ConcurrentHashMap<>();
	private static final Map<Identifier, IPayloadHandler<?>> SERVER = new ConcurrentHashMap<>();
	private static final Map<Identifier, IPayloadHandler<?>> CLIENT = new ConcurrentHashMap<>();

	private NetworkRegistry() {}

	static void register(Identifier id, StreamCodec<? super ByteBuf, ?> codec) { CODECS.put(id, codec); }

	/** Whether a channel of that id is registered. */
	public static boolean known(Identifier id) { return CODECS.containsKey(id); }

	public static <T extends CustomPacketPayload> void handle(CustomPacketPayload.Type<T> type, boolean onServer,
															  IPayloadHandler<T> handler) {
		(onServer ? SERVER : CLIENT).put(type.id(), handler);
	}

	/** Sends {@code payload} to the server (from {@code player}) or to the client of {@code player}. */
	@SuppressWarnings("unchecked")
	public static void deliver(CustomPacketPayload payload, boolean toServer, Player player) {
		Identifier id = payload.type().id();
		StreamCodec<ByteBuf, Object> codec = (StreamCodec<ByteBuf, Object>) CODECS.get(id);
		if (codec == null) throw new IllegalStateException("Unregistered payload channel " + id);
		ByteBuf buffer = Unpooled.buffer();
		codec.encode(buffer, payload);
		Object received = codec.decode(buffer);
		IPayloadHandler<Object> handler = (IPayloadHandler<Object>) (toServer ? SERVER : CLIENT).get(id);
		if (handler != null) handler.handle(received, () -> player);
	}
}
