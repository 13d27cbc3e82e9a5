// Plain stand-in for the loader's PayloadRegistrar.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadRegistrar {
	public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
			CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
		NetworkRegistry.register(type.id(), codec);
		NetworkRegistry.handle(type, true, handler);
		return this;
	}

	/** A channel to the client; its handler is registered by the client side. */
	public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
			CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec) {
		NetworkRegistry.register(type.id(), codec);
		return this;
	}
}
