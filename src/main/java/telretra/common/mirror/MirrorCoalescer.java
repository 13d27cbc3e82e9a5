package telretra.common.mirror;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Debounces the watcher's file events on the server thread: a file is applied once it has been
 * quiet for {@link #QUIET_TICKS}, so an editor's burst of writes becomes one import.
 */
public final class MirrorCoalescer {

    /** Ticks without a new event before a file counts as settled: half a second. */
    public static final long QUIET_TICKS = 10;

    /** One file of one mirror folder; the name {@code "*"} asks for a rescan of the whole folder. */
    public record Key(Path directory, String name) {}

    /** The tick of each pending key's latest event, in the order keys first came. */
    private final Map<Key, Long> pending = new LinkedHashMap<>();

    /** Parks a key, or restarts its quiet period when it is already waiting. */
    public void offer(Key key, long nowTick) {
        // A LinkedHashMap keeps a key's first position on put, so a re-offered key keeps its place
        // while its tick moves forward.
        pending.put(key, nowTick);
    }

    /**
     * Removes and returns the keys quiet since {@link #QUIET_TICKS} ticks. The result is a copy,
     * so a caller may {@link #offer} while looping over it.
     */
    public Iterable<Key> settled(long nowTick) {
        List<Key> settled = new ArrayList<>();
        for (Iterator<Map.Entry<Key, Long>> entries = pending.entrySet().iterator(); entries.hasNext(); ) {
            Map.Entry<Key, Long> entry = entries.next();
            // Example: a key last offered at tick 100 settles from tick 110 on.
            if (nowTick - entry.getValue() >= QUIET_TICKS) {
                settled.add(entry.getKey());
                // Removed through the iterator; removing from the map itself here would break the
                // loop.
                entries.remove();
            }
        }
        return settled;
    }
}
