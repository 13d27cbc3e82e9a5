package telretra.common.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;

/**
 * Metadata for one Telretra payload: where it runs, its codec and — for server-bound types —
 * its handler.
 *
 * <p>The server-bound form is built with {@link #toServer(String, Class, Wire.Codec, Object, ServerHandler)},
 * which requires a {@link ServerHandler}. The client-bound form has no handler to give, so it is a
 * separate call, {@link #toClient}.
 *
 * <p>The typed {@code encode}/{@code handle} operate on the exact payload. {@link #encodeAny} and
 * {@link #handle(ServerPlayer, Object)} are the erased doors; a wrong kind fails the cast loudly.
 */
public final class PayloadType<T> {

    /** Reads one kind-checked payload on the server. */
    @FunctionalInterface
    public interface ServerHandler<T> {
        void handle(ServerPlayer player, T payload);
    }

    /**
     * The id is derived from the name through TelretraMod.id when the type is built.
     */
    private final Identifier id;
    private final Class<T> kind;
    private final Wire.Codec<T> codec;
    private final T sample;
    private final @Nullable ServerHandler<T> handler;

    private PayloadType(String name, Class<T> kind, Wire.Codec<T> codec, T sample,
            @Nullable ServerHandler<T> handler) {
        this.id = TelretraMod.id(name);
        this.kind = kind;
        this.codec = codec;
        this.sample = sample;
        this.handler = handler;
    }

    /**
     * A payload the client sends and the server must read ({@code serverbound}). The handler is
     * mandatory, so a serverbound payload can never exist without a reader.
     */
    public static <T> PayloadType<T> toServer(String name, Class<T> kind, Wire.Codec<T> codec,
             T sample, ServerHandler<T> handler) {
        // Only this path stores a handler; toServer() relies on it being non-null.
        return new PayloadType<>(name, kind, codec, sample, handler);
    }

    /** A payload the server sends and the client must read ({@code clientbound}). */
    public static <T> PayloadType<T> toClient(String name, Class<T> kind, Wire.Codec<T> codec, T sample) {
        // A null handler is what marks a type as clientbound.
        return new PayloadType<>(name, kind, codec, sample, null);
    }

    public Identifier id() {
        return id;
    }

    /** True if this type is sent to the server. */
    public boolean toServer() {
        // Direction comes from whether a handler exists, not from a separate flag.
        return handler != null;
    }

    public Class<T> kind() {
        return kind;
    }

    public T sample() {
        return sample;
    }

    public void encode(ByteBuf buf, T payload) {
        codec.write(buf, payload);
    }

    public T decode(ByteBuf buf) {
        return codec.read(buf);
    }

    public void encodeAny(ByteBuf buf, Object payload) {
        // A payload of the wrong class throws ClassCastException before any bytes are written.
        encode(buf, kind.cast(payload));
    }

    public void handle(ServerPlayer player, Object payload) {
        // A clientbound type is refused before the cast, so the error names the id instead of a
        // class mismatch.
        if (handler == null) {
            throw new IllegalStateException(id + " is a clientbound payload");
        }
        handler.handle(player, kind.cast(payload));
    }
}
