/*
 * Checks the models behind the mission board and the skill tree on the built-in pack, whose board
 * shows the tunnel in act 1 and the wall in act 2. Progress is built by done from missions and
 * their earned star names. The board and tree are then computed from that progress and the shared
 * mission order, with text rendered through the English catalogue. statuses checks all four skill
 * nodes at once.
 */
package telretra.editor.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import telretra.common.content.LoadedContent;
import telretra.common.progression.BoardData;
import telretra.common.progression.BoardData.State;
import telretra.common.progression.ProgressSyncData;
import telretra.content.ContentId;
import telretra.content.model.Mission;
import telretra.content.model.SkillTreeNode;
import telretra.content.pack.ContentPack;
import telretra.content.pack.TestPacks;
import telretra.content.progression.PlayerProgress;
import telretra.editor.progress.SkillTreeModel.Status;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;

class ProgressModelsTest {

    private static final ContentPack PACK = TestPacks.builtin();
    private static final Messages MESSAGES =
            new Messages(TelretraLocale.EN_US, List.of(PACK.catalogue(TelretraLocale.EN_US)));
    private static final Function<MessageKey, String> RENDER = key -> MESSAGES.format(key).orElse(key.value());
    private static final LoadedContent.MissionOrder ORDER = new LoadedContent.MissionOrder(PACK.missions().values()
            .stream().sorted(Comparator.comparingInt(Mission::act).thenComparingInt(Mission::order)).toList());
    private static final ContentId TUNNEL = ContentId.parse("telretra:act1/tunnel");
    private static final ContentId WALL = ContentId.parse("telretra:act2/wall");

    /**
     * Turns a map of missions to earned star names into progress. Each listed mission gets a
     * record with the flag true and its stars, and missions not listed get no record.
     */
    private static PlayerProgress done(Map<ContentId, Set<String>> stars) {
        return new PlayerProgress(stars.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, entry -> new PlayerProgress.MissionRecord(0, true, entry.getValue()))), null);
    }

    private static MissionBoardModel board(PlayerProgress progress) {
        return MissionBoardModel.of(BoardData.of(ORDER, progress, RENDER));
    }

    /**
     * Flattens the chapters into one list of row states, in board order.
     */
    private static List<State> states(MissionBoardModel board) {
        return board.chapters().stream().flatMap(chapter -> chapter.rows().stream()).map(BoardData.Row::state).toList();
    }

    @Test
    void theBoardMarksDoneOpenAndLockedMissionsAndPointsAtTheNext() {
        MissionBoardModel fresh = board(PlayerProgress.empty());
        // With empty progress, the first mission is open and the second locked.
        assertEquals(List.of(State.AVAILABLE, State.LOCKED), states(fresh));
        // Each chapter heading takes one argument, 1 and 2 here, one chapter per mission.
        assertEquals(List.of(List.of(1), List.of(2)),
                fresh.chapters().stream().map(MissionBoardModel.Chapter::headingArgs).toList());
        // The highlight points at the open tunnel, and endOfContent stays false.
        assertEquals(Optional.of(TUNNEL.toString()), fresh.highlighted());
        assertFalse(fresh.endOfContent());

        // With the tunnel done on the stars done and short, the wall opens and takes the
        // highlight. starsEarned counts those two names.
        MissionBoardModel next = board(done(Map.of(TUNNEL, Set.of("done", "short"))));
        assertEquals(List.of(State.COMPLETED, State.AVAILABLE), states(next));
        assertEquals(2, next.chapters().getFirst().rows().getFirst().starsEarned());
        assertEquals(Optional.of(WALL.toString()), next.highlighted());

        // Both missions done, even with no stars, ends the content and leaves nothing highlighted.
        MissionBoardModel all = board(done(Map.of(TUNNEL, Set.of(), WALL, Set.of())));
        assertTrue(all.endOfContent());
        assertEquals(Optional.empty(), all.highlighted());
        // narrationKey is static and needs only the state.
        assertEquals("ui.telretra.board.narration.locked", MissionBoardModel.narrationKey(State.LOCKED));
    }

    private static SkillTreeModel tree(PlayerProgress progress) {
        return SkillTreeModel.of(List.copyOf(PACK.skillNodes().values()), ProgressSyncData.of(ORDER, progress, true, false),
                RENDER);
    }

    /**
     * Gathers the nodes of every column into a map from id path to status. toMap would throw on a
     * repeated path.
     */
    private static Map<String, Status> statuses(SkillTreeModel model) {
        return model.columns().values().stream().flatMap(List::stream).collect(
                Collectors.toMap(node -> node.id().path(), SkillTreeModel.Node::status));
    }

    @Test
    void theSkillTreeShowsEachNodesPrerequisitesAndWhetherItIsUnlocked() {
        SkillTreeModel fresh = tree(PlayerProgress.empty());
        // On empty progress, first_program and motor are within reach, while pointers and builder
        // are locked.
        assertEquals(Map.of("language/first_program", Status.AVAILABLE, "language/pointers", Status.LOCKED,
                "hardware/motor", Status.AVAILABLE, "automation/builder", Status.LOCKED), statuses(fresh));
        // Pointers is second in the language column, and its prerequisite is listed by title.
        SkillTreeModel.Node pointers = fresh.columns().get(SkillTreeNode.Tree.LANGUAGE).get(1);
        assertEquals(List.of("First Program"), pointers.prerequisiteTitles());
        assertEquals("ui.telretra.skilltree.status.locked", pointers.label().statusKey());
        // firstLocked gives first_program, an AVAILABLE node, so it finds the first node not yet
        // unlocked rather than the first LOCKED one.
        assertEquals(SkillTreeNode.Tree.LANGUAGE, fresh.firstBranch());
        assertEquals("language/first_program", fresh.firstLocked().orElseThrow().id().path());
        // node searches only the given branch, so pointers isn't found under HARDWARE.
        assertEquals(Optional.empty(), fresh.node(SkillTreeNode.Tree.HARDWARE, pointers.id()));

        // The tunnel done with one star: its skill and the one-star builder open; the motor still
        // wants two stars, the pointers the wall mission.
        SkillTreeModel later = tree(done(Map.of(TUNNEL, Set.of("done"))));
        assertEquals(Map.of("language/first_program", Status.UNLOCKED, "language/pointers", Status.AVAILABLE,
                "hardware/motor", Status.AVAILABLE, "automation/builder", Status.UNLOCKED), statuses(later));
        // The motor's details are its description text and the two stars it needs, each given as a
        // message key with its argument.
        assertEquals(List.of(new SkillTreeModel.Detail("ui.telretra.skilltree.detail.text", "Bots that move faster."),
                new SkillTreeModel.Detail("ui.telretra.skilltree.detail.stars", 2)),
                later.columns().get(SkillTreeNode.Tree.HARDWARE).getFirst().details());
    }
}
