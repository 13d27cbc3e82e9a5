package telretra.common.progression;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

import telretra.common.persistence.PlayerSlots;
import telretra.content.progression.PlayerProgress;

/**
 * The one read-write point for player progress.
 *
 * <p>Two implementations share the interface: {@link #onSlot} keeps progress in
 * {@link PlayerSlots#PROGRESS} and syncs each recorded write; {@link #inMemory()} keeps it in
 * memory only, and is not durable.
 */
public interface ProgressStore {

    PlayerProgress get(ServerPlayer player);

    void set(ServerPlayer player, PlayerProgress progress);

    boolean has(ServerPlayer player);

    // ---- Process-wide seam ------------------------------------------------------------------
    // Default: in-memory, non-durable, until another store is installed.

    static ProgressStore global() {
        // Holder starts in memory, so reads before install work but are lost on restart.
        return Holder.global;
    }

    @SuppressFBWarnings(
            value = "EI_EXPOSE_STATIC_REP2",
            justification = "the seam that swaps the process-wide store; the store is the mutable state")
    static void install(ProgressStore store) {
        // Replacing the store does not carry over what the previous store held.
        Holder.global = store;
    }

    /** A store that keeps progress in memory. Not durable. */
    static ProgressStore inMemory() {
        return new InMemory();
    }

    // ---- Factories --------------------------------------------------------------------------

    /** Build the slot-backed store, which syncs every recorded write. */
    static ProgressStore onSlot(BiConsumer<ServerPlayer, PlayerProgress> sync) {
        return new OnSlot(sync);
    }

    /** Holds the process-wide store, in memory until one is installed. */
    final class Holder {
        /**
         * Lives in a nested class because interface fields are implicitly final and could not be
         * reassigned.
         */
        private static ProgressStore global = ProgressStore.inMemory();

        private Holder() {
        }
    }

    /** Slot-backed: reads and writes {@link PlayerSlots#PROGRESS}, syncing recorded writes. */
    final class OnSlot implements ProgressStore {

        private final BiConsumer<ServerPlayer, PlayerProgress> sync;

        private OnSlot(BiConsumer<ServerPlayer, PlayerProgress> sync) {
            this.sync = sync;
        }

        @Override
        public PlayerProgress get(ServerPlayer player) {
            return PlayerSlots.PROGRESS.get(player);
        }

        @Override
        public void set(ServerPlayer player, PlayerProgress progress) {
            // a read-only slot refuses the write, and nothing is synced
            if (PlayerSlots.PROGRESS.set(player, progress)) {
                sync.accept(player, progress);
            }
        }

        @Override
        public boolean has(ServerPlayer player) {
            return PlayerSlots.PROGRESS.has(player);
        }
    }

    /** In-memory store, keyed by player UUID. Not durable. */
    final class InMemory implements ProgressStore {

        /**
         * A plain HashMap with no locking; calls are assumed to come from one thread.
         */
        private final Map<UUID, PlayerProgress> byPlayer = new HashMap<>();

        private InMemory() {
        }

        @Override
        public PlayerProgress get(ServerPlayer player) {
            return get(player.getUUID());
        }

        @Override
        public void set(ServerPlayer player, PlayerProgress progress) {
            set(player.getUUID(), progress);
        }

        @Override
        public boolean has(ServerPlayer player) {
            return has(player.getUUID());
        }

        PlayerProgress get(UUID player) {
            // An unknown player gets the empty progress but is not stored, so has still returns
            // false.
            return byPlayer.getOrDefault(player, PlayerProgress.empty());
        }

        void set(UUID player, PlayerProgress progress) {
            byPlayer.put(player, progress);
        }

        boolean has(UUID player) {
            return byPlayer.containsKey(player);
        }
    }
}
