/*
 * Delivers messages through per-recipient FIFO queues. send always accepts and appends. poll
 * removes the whole mailbox and returns it in send order, so each message is delivered once, and a
 * recipient with no mail gets an empty list.
 */
package telretra.content.sim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import telretra.content.world.NetworkChannel;

/** A radio without range: one FIFO mailbox per recipient. */
public final class InMemoryNetworkChannel implements NetworkChannel {

    private final Map<Long, Queue<NetworkMessage>> mailboxes = new HashMap<>();

    @Override
    public boolean send(long sender, long recipient, String payload) {
        mailboxes.computeIfAbsent(recipient, id -> new ArrayDeque<>()).add(new NetworkMessage(sender, payload));
        return true;
    }

    @Override
    public List<NetworkMessage> poll(long recipient) {
        Queue<NetworkMessage> mailbox = mailboxes.remove(recipient);
        return mailbox == null ? List.of() : new ArrayList<>(mailbox);
    }
}
