package telretra.editor.client;

import java.util.Set;

import telretra.common.progression.ProgressSyncData;

/** The client's copy of the player's progress, as the server last synced it. */
public final class ClientProgress {

    /** What the client assumes before the first sync: a novice with the story on and no blocks. */
    private static final ProgressSyncData NONE =
            new ProgressSyncData(ProgressSyncData.NOVICE, true, false, Set.of(), 0);

    private static ProgressSyncData current = NONE;

    private ClientProgress() {
    }

    /**
     * Replaces the whole snapshot at once. current() then returns exactly this object until the
     * next set or clear.
     */
    public static void set(ProgressSyncData data) {
        current = data;
    }

    /**
     * Back to the novice default, so nothing from an earlier session carries into the next.
     */
    public static void clear() {
        current = NONE;
    }

    /** Never null: the default until the first sync and after a clear. */
    public static ProgressSyncData current() {
        return current;
    }
}
