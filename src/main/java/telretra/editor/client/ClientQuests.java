package telretra.editor.client;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The client's copy of the finished quests and of the codex references quests have granted, as
 * the server last synced them. Ids are content id strings.
 */
public final class ClientQuests {

    private static Set<String> done = Set.of();
    private static Set<String> codex = Set.of();
    /** False until the first sync after joining, which therefore reports nothing as new. */
    private static boolean synced;

    private ClientQuests() {
    }

    /** Takes a new snapshot and returns the quests finished since the previous one. */
    public static Set<String> set(List<String> doneIds, List<String> codexIds) {
        Set<String> after = Set.copyOf(doneIds);
        // This compares against the old snapshot, so it must run before done is replaced. On the
        // first sync after joining or a clear, synced is false, so quests already finished are not
        // reported as new.
        Set<String> fresh = newlyDone(done, after, synced);
        done = after;
        codex = Set.copyOf(codexIds);
        synced = true;
        return fresh;
    }

    /** The finished quests; the same set until the next sync replaces it. */
    public static Set<String> done() {
        return done;
    }

    public static Set<String> codex() {
        return codex;
    }

    public static void clear() {
        done = Set.of();
        codex = Set.of();
        // Resetting this makes the next sync count as the first again.
        synced = false;
    }

    /** The ids in {@code after} but not in {@code before}; none before the first sync. */
    public static Set<String> newlyDone(Set<String> before, Set<String> after, boolean synced) {
        if (!synced) {
            return Set.of();
        }
        // The difference is taken on a copy because after may be immutable; set passes it a
        // Set.copyOf.
        Set<String> fresh = new LinkedHashSet<>(after);
        fresh.removeAll(before);
        return Set.copyOf(fresh);
    }
}
