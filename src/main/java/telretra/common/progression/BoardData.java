/*
 * Builds one player's mission board from the mission order and their progress, and carries it over
 * the network. of walks the missions in order, picks each one's state, and groups the rows by act
 * in a sorted map, so chapters come out in ascending act number while rows keep the mission order
 * within an act. The wire codecs nest: a board is a list of chapters, each an act number and a
 * list of rows. Each row's fields are written and read in the same fixed order, which both sides
 * must keep.
 */
package telretra.common.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import telretra.common.content.LoadedContent;
import telretra.common.net.Wire;
import telretra.content.model.Mission;
import telretra.content.progression.PlayerProgress;
import telretra.i18n.MessageKey;

/**
 * The mission board as one player sees it: the missions by act, each locked, open or done, with
 * its stars.
 */
public record BoardData(List<Chapter> chapters) {

    /** Where a mission stands for the player. */
    public enum State {
        LOCKED,
        AVAILABLE,
        COMPLETED
    }

    /** One mission's row; the title is rendered in the player's language. */
    public record Row(String id, String title, State state, int starsEarned, int starsTotal) {}

    /** One act's rows, in play order. */
    public record Chapter(int act, List<Row> rows) {

        public Chapter {
            rows = List.copyOf(rows);
        }
    }

    public BoardData {
        chapters = List.copyOf(chapters);
    }

    private static final Wire.Codec<State> STATE = Wire.enumeration(State.class);

    private static final Wire.Codec<List<Row>> ROWS = Wire.list(new Wire.Codec<>((buf, row) -> {
        Wire.STRING.write(buf, row.id);
        Wire.STRING.write(buf, row.title);
        STATE.write(buf, row.state);
        Wire.VAR_INT.write(buf, row.starsEarned);
        Wire.VAR_INT.write(buf, row.starsTotal);
    }, buf -> new Row(Wire.STRING.read(buf), Wire.STRING.read(buf), STATE.read(buf), Wire.VAR_INT.read(buf),
            Wire.VAR_INT.read(buf))), Wire.UNBOUNDED);

    private static final Wire.Codec<List<Chapter>> CHAPTERS = Wire.list(new Wire.Codec<>((buf, chapter) -> {
        Wire.VAR_INT.write(buf, chapter.act);
        ROWS.write(buf, chapter.rows);
    }, buf -> new Chapter(Wire.VAR_INT.read(buf), ROWS.read(buf))), Wire.UNBOUNDED);

    /** The board on the wire. */
    public static final Wire.Codec<BoardData> WIRE = new Wire.Codec<>(
            (buf, board) -> CHAPTERS.write(buf, board.chapters), buf -> new BoardData(CHAPTERS.read(buf)));

    public static BoardData of(LoadedContent.MissionOrder order, PlayerProgress progress,
            Function<MessageKey, String> render) {
        Map<Integer, List<Row>> acts = new TreeMap<>();
        for (Mission mission : order.missions()) {
            // A completed mission shows as COMPLETED even if the order would also call it
            // available; one that is neither is LOCKED.
            State state = progress.completed(mission.id()) ? State.COMPLETED
                    : order.available(progress, mission) ? State.AVAILABLE
                    : State.LOCKED;
            // Each act's list is made on first use; for example, missions in acts 2, 1, 2 give a
            // chapter for act 1 with one row, then act 2 with two rows.
            acts.computeIfAbsent(mission.act(), act -> new ArrayList<>()).add(new Row(mission.id().toString(),
                    render.apply(mission.title()), state, starsEarned(progress, mission), mission.stars().size()));
        }
        List<Chapter> chapters = new ArrayList<>();
        acts.forEach((act, rows) -> chapters.add(new Chapter(act, rows)));
        return new BoardData(chapters);
    }

    /** The mission's stars the player holds. */
    static int starsEarned(PlayerProgress progress, Mission mission) {
        PlayerProgress.MissionRecord record = progress.missions().get(mission.id());
        // Counts only the mission's own stars found in the record, so ids in the record that the
        // mission does not list are ignored; no record gives zero. ProgressSyncData sums this over
        // all missions.
        return record == null ? 0
                : (int) mission.stars().stream().filter(star -> record.stars().contains(star.id())).count();
    }
}
