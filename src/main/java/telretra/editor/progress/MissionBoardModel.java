package telretra.editor.progress;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import telretra.common.progression.BoardData;

/**
 * The mission board as the screen lists it: one chapter per act, the next mission to play, and
 * whether every mission is done.
 */
public final class MissionBoardModel {

    private static final String ACT_KEY = "ui.telretra.board.act";

    /** One act's heading and its rows. */
    public record Chapter(String headingKey, List<?> headingArgs, List<BoardData.Row> rows) {
        public Chapter {
            // The lists are copied, so later changes to the caller's lists never reach the
            // chapter. List.copyOf rejects null elements.
            headingArgs = List.copyOf(headingArgs);
            rows = List.copyOf(rows);
        }
    }

    private final List<Chapter> chapters;
    private final Optional<String> highlighted;
    private final boolean endOfContent;

    private MissionBoardModel(List<Chapter> chapters, Optional<String> highlighted, boolean endOfContent) {
        this.chapters = chapters;
        this.highlighted = highlighted;
        this.endOfContent = endOfContent;
    }

    public static MissionBoardModel of(BoardData data) {
        List<Chapter> chapters = data.chapters().stream()
                .map(chapter -> new Chapter(ACT_KEY, List.of(chapter.act()), chapter.rows()))
                .toList();
        List<BoardData.Row> rows = data.chapters().stream().flatMap(chapter -> chapter.rows().stream()).toList();
        // Rows are searched chapter by chapter in board order, so an earlier act's available
        // mission wins. The result is empty when nothing is available.
        Optional<String> next = rows.stream()
                .filter(row -> row.state() == BoardData.State.AVAILABLE)
                .map(BoardData.Row::id)
                .findFirst();
        // An empty board never counts as finished, because allMatch alone would be true when there
        // are no rows.
        boolean allDone = !rows.isEmpty() && rows.stream().allMatch(row -> row.state() == BoardData.State.COMPLETED);
        return new MissionBoardModel(chapters, next, allDone);
    }

    public List<Chapter> chapters() {
        return chapters;
    }

    /** The next mission to play: the first available one, in board order. */
    public Optional<String> highlighted() {
        return highlighted;
    }

    /** Whether every mission on the board is completed. */
    public boolean endOfContent() {
        return endOfContent;
    }

    /** What the narrator adds to a row in this state. */
    public static String narrationKey(BoardData.State state) {
        // COMPLETED gives "ui.telretra.board.narration.completed". Locale.ROOT keeps the key the
        // same under every default locale.
        return "ui.telretra.board.narration." + state.name().toLowerCase(Locale.ROOT);
    }
}
