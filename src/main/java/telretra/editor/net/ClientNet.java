package telretra.editor.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;

import telretra.common.TelretraMod;
import telretra.common.net.PayloadType;
import telretra.common.net.Payloads;

/**
 * The client half of the payload exchange, the mirror of {@code ServerNet}: handlers by payload
 * type for what arrives, an installed {@link Sender} for what leaves.
 */
public final class ClientNet {

    /** Sends a payload of the given type to the server. */
    @FunctionalInterface
    public interface Sender {
        void send(PayloadType<?> type, Object payload);
    }

    /**
     * A concurrent map, so receive can look up handlers from the thread a payload arrives on.
     */
    private static final Map<PayloadType<?>, BiConsumer<Object, Minecraft>> HANDLERS = new ConcurrentHashMap<>();

    /** Until a sender is installed, sends are logged and dropped. */
    private static Sender sender = (type, payload) ->
            TelretraMod.LOGGER.warn("No packet sender installed; {} dropped", type.id());

    /** Nothing can be sent before a connection says which payloads its server takes. */
    private static Predicate<PayloadType<?>> canSend = type -> false;

    private ClientNet() {
    }

    /** Registers what to do with a payload of the type when it arrives; a later handler replaces it. */
    public static <T> void handle(PayloadType<T> type, BiConsumer<T, Minecraft> handler) {
        // The cast uses the type's kind, so a payload of another class throws ClassCastException
        // at delivery, not at registration.
        HANDLERS.put(type, (payload, client) -> handler.accept(type.kind().cast(payload), client));
    }

    /** Hands an arriving payload to its handler, on the thread it arrives on. */
    public static void receive(PayloadType<?> type, Object value, Minecraft client) {
        BiConsumer<Object, Minecraft> handler = HANDLERS.get(type);
        // An unknown type is logged and dropped, not thrown.
        if (handler == null) {
            TelretraMod.LOGGER.warn("No client handler for {}", type.id());
            return;
        }
        // Runs on the arriving thread; nothing here moves the handler to the client thread.
        handler.accept(value, client);
    }

    /** Sends one serverbound payload, typed by its record class. */
    public static void send(Object payload) {
        // Payloads.of picks the type from the payload's class.
        sender.send(Payloads.of(payload), payload);
    }

    /** Whether the connected server takes payloads of the type. */
    public static boolean canSend(PayloadType<?> type) {
        return canSend.test(type);
    }

    public static void setSender(Sender newSender) {
        // Replaces the default that logs and drops every send.
        sender = newSender;
    }

    public static void setCanSend(Predicate<PayloadType<?>> test) {
        canSend = test;
    }
}
