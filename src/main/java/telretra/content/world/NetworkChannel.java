package telretra.content.world;

import java.util.List;

/** The radio between automata, addressed by entity id. */
public interface NetworkChannel {

    /** One message as received. */
    record NetworkMessage(long sender, String payload) {}

    /** Whether the message was accepted for delivery. */
    boolean send(long sender, long recipient, String payload);

    /** The messages waiting for {@code recipient}, oldest first; they are delivered once. */
    List<NetworkMessage> poll(long recipient);
}
