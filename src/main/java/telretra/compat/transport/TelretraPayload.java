package telretra.compat.transport;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import telretra.common.net.PayloadType;
import telretra.common.net.Payloads;

/**
 * The envelope: a {@link PayloadType} and the value riding inside it. Each payload type gets its
 * own {@link CustomPacketPayload.Type}, built once and cached per {@link PayloadType}.
 */
public record TelretraPayload(PayloadType<?> payloadType, Object value) implements CustomPacketPayload {

    /**
     * Concurrent map because types may be looked up from network threads; each PayloadType maps to
     * one Type instance.
     */
    private static final Map<PayloadType<?>, CustomPacketPayload.Type<TelretraPayload>> TYPES = new ConcurrentHashMap<>();

    /** Wraps {@code value} together with the payload type registered for it. */
    public static TelretraPayload of(Object value) {
        // Payloads.of picks the payload type from the value itself, so the value's type must have
        // been registered there.
        return new TelretraPayload(Payloads.of(value), value);
    }

    /** The {@link CustomPacketPayload.Type} a payload type routes through, built once and kept. */
    public static CustomPacketPayload.Type<TelretraPayload> typeOf(PayloadType<?> type) {
        // Caching keeps one Type object per payload type, so repeated type() calls return the same
        // instance.
        return TYPES.computeIfAbsent(type, key -> new CustomPacketPayload.Type<>(key.id()));
    }

    /** A stream codec fixed to one payload type, delegating the body to that type's own codec. */
    public static StreamCodec<ByteBuf, TelretraPayload> codecOf(PayloadType<?> type) {
        // The codec writes no type tag; the type fixed here decides how the body is read and
        // written.
        return new StreamCodec<>() {
            @Override
            public TelretraPayload decode(ByteBuf buf) {
                return new TelretraPayload(type, type.decode(buf));
            }

            @Override
            public void encode(ByteBuf buf, TelretraPayload payload) {
                type.encodeAny(buf, payload.value());
            }
        };
    }

    @Override
    public Type<TelretraPayload> type() {
        return typeOf(payloadType);
    }
}
