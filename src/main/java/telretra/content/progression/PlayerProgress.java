package telretra.content.progression;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.world.BlockPos;

/**
 * A player's story progress: a record per mission tried, and the mission session to restore
 * after a rejoin.
 *
 * @param session the running mission, or null when none runs
 */
public record PlayerProgress(Map<ContentId, MissionRecord> missions, @Nullable Session session) {

    /**
     * How a player did in one mission.
     *
     * @param attempts the failed tries before it was first completed, or so far
     * @param stars    the ids of the stars earned over all runs
     */
    public record MissionRecord(int attempts, boolean completed, Set<String> stars) {

        public MissionRecord {
            // Copied to an unmodifiable set, so the record cannot change through the caller's set;
            // a null set or element throws.
            stars = Set.copyOf(stars);
        }
    }

    /** A running mission: which one, and the origin of its arena slot in level coordinates. */
    public record Session(ContentId mission, BlockPos origin) {}

    /**
     * One shared instance serves every fresh player, which works only because the map is immutable
     * and the session null.
     */
    private static final PlayerProgress EMPTY = new PlayerProgress(Map.of(), null);

    public PlayerProgress {
        // Copied to an unmodifiable map; null keys or values throw.
        missions = Map.copyOf(missions);
    }

    public static PlayerProgress empty() {
        return EMPTY;
    }

    /** Whether the player has completed the mission. */
    public boolean completed(ContentId mission) {
        MissionRecord record = missions.get(mission);
        // A mission never tried has no record and counts as not completed.
        return record != null && record.completed();
    }

    public PlayerProgress withSession(@Nullable Session session) {
        // Keeps every mission record and replaces only the session; null ends it.
        return new PlayerProgress(missions, session);
    }
}
