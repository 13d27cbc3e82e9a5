package telretra.common.progression;

import java.util.List;
import java.util.Set;

import telretra.common.content.LoadedContent;
import telretra.common.net.Wire;
import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.content.progression.PlayerProgress;

/**
 * A player's progress as the client sees it.
 *
 * @param startingLevel the level the player started at, which picks the editor's first view
 * @param completed     the completed mission ids
 * @param stars         the stars held over all missions
 */
public record ProgressSyncData(
        String startingLevel,
        boolean storyEnabled,
        boolean blocksEnabled,
        Set<String> completed,
        int stars) {

    /** Every player starts as a novice. */
    public static final String NOVICE = "novice";

    private static final Wire.Codec<List<String>> IDS = Wire.list(Wire.STRING, Wire.UNBOUNDED);

    /** The progress on the wire. */
    public static final Wire.Codec<ProgressSyncData> WIRE = new Wire.Codec<>((buf, data) -> {
        Wire.STRING.write(buf, data.startingLevel);
        Wire.BOOL.write(buf, data.storyEnabled);
        Wire.BOOL.write(buf, data.blocksEnabled);
        // The set goes out as a list in no set order, and the reader rebuilds a set from it.
        IDS.write(buf, List.copyOf(data.completed));
        Wire.VAR_INT.write(buf, data.stars);
    }, buf -> new ProgressSyncData(Wire.STRING.read(buf), Wire.BOOL.read(buf), Wire.BOOL.read(buf),
            Set.copyOf(IDS.read(buf)), Wire.VAR_INT.read(buf)));

    public ProgressSyncData {
        // Copied to stay immutable. Duplicates collapse, and a null id throws.
        completed = Set.copyOf(completed);
    }

    public static ProgressSyncData of(LoadedContent.MissionOrder order, PlayerProgress progress,
            boolean storyEnabled, boolean blocksEnabled) {
        List<Mission> missions = order.missions();
        // The starting level is always NOVICE here.
        return new ProgressSyncData(NOVICE, storyEnabled, blocksEnabled,
                Set.copyOf(progress.missions().keySet().stream().filter(progress::completed)
                        .map(ContentId::toString).toList()),
                missions.stream().mapToInt(mission -> BoardData.starsEarned(progress, mission)).sum());
    }

    /**
     * Whether a codex reference counts as seen: granted by a quest, or naming a completed
     * mission.
     */
    public boolean codex(String value, Set<String> questCodex) {
        // Quest grants are matched on the raw string, before any parsing.
        if (questCodex.contains(value)) {
            return true;
        }
        try {
            ContentReference reference = ContentReference.parse(value);
            // A mission reference matches only if its value equals a completed id in its string
            // form.
            return reference.kind() == ContentReference.Kind.MISSION && completed.contains(reference.value());
        } catch (IllegalArgumentException e) {
            // A value that does not parse counts as unseen rather than failing.
            return false;
        }
    }
}
