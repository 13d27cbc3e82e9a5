package telretra.editor.model;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

/**
 * The narration queue a screen reads once a tick. Messages wait in the order they were said; a
 * more urgent message drops those less urgent still waiting, since they no longer describe what
 * the player is looking at.
 *
 * @param <T> the message type, a chat component on screens
 */
public final class Announcer<T> {

    /** How urgent a message is, least urgent first. */
    public enum Priority {
        /**
         * Declaration order is the urgency order, since say compares with compareTo.
         */
        INFO,
        FOCUS,
        STEP,
        PAUSE,
        FAULT
    }

    private record Said<T>(Priority priority, T message) {}

    private final Deque<Said<T>> waiting = new ArrayDeque<>();

    public void say(Priority priority, T message) {
        // Only strictly less urgent messages are dropped; equal ones stay, so a run of steps is
        // said in order.
        waiting.removeIf(said -> said.priority().compareTo(priority) < 0);
        waiting.addLast(new Said<>(priority, message));
    }

    /** The next message to say, removed from the queue; empty when nothing waits. */
    public Optional<T> take() {
        Said<T> next = waiting.pollFirst();
        return next == null ? Optional.empty() : Optional.of(next.message());
    }
}
