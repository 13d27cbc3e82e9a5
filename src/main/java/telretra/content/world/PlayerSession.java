package telretra.content.world;

import java.util.Map;
import java.util.Optional;

import telretra.i18n.MessageKey;

/** Where a running program talks to its player. */
public interface PlayerSession {

    /** The player's id, or "" for nobody. */
    String playerId();

    /** Sends a message to the player; safe from any thread. */
    void send(MessageKey key, Map<String, Object> arguments);

    /** The next line the player typed, if one is waiting. */
    Optional<String> readLine();

    /** Whether the player is holding input back, e.g. while an input panel is open. */
    boolean holdsInput();
}
