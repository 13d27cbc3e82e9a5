/*
 * Checks the quest book built from the built-in pack: book order, each quest's state, its column
 * and row in the layout, its hint and frame. It then checks which quest the tracker follows and
 * the counts for tutorial end and done quests. Message keys render as their raw value, so hints
 * compare as keys.
 */
package telretra.editor.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import telretra.content.ContentId;
import telretra.content.model.Quest;
import telretra.content.pack.TestPacks;
import telretra.editor.quest.QuestListModel.Node;
import telretra.editor.quest.QuestListModel.State;
import telretra.i18n.MessageKey;

class QuestListModelTest {

    private static final Collection<Quest> QUESTS = TestPacks.builtin().quests().values();
    /**
     * The ids of place_miner and learn_code, the first two quests in book order.
     */
    private static final Set<String> DONE = Set.of("telretra:welcome/place_miner", "telretra:welcome/learn_code");

    private static List<Node> tree(Set<String> done) {
        // Each key renders as its value, so hints read as raw keys.
        return QuestListModel.tree(QUESTS, done, MessageKey::value);
    }

    private static String path(Node node) {
        // Drops the welcome/ prefix so assertions can use short names.
        return node.id().path().substring("welcome/".length());
    }

    @Test
    void questsComeInBookOrderWithTheirStateAndCell() {
        List<Node> nodes = tree(DONE);
        assertEquals(List.of("place_miner", "learn_code", "copy_code", "read_codex", "first_dig", "install_builder"),
                nodes.stream().map(QuestListModelTest::path).toList());
        // With the first two done, the next three are open and install_builder is still locked.
        assertEquals(List.of(State.DONE, State.DONE, State.AVAILABLE, State.AVAILABLE, State.AVAILABLE, State.LOCKED),
                nodes.stream().map(Node::state).toList());
        // Each quest stands a column after its parent, on its parent's line while that is free.
        assertEquals(List.of(0, 1, 2, 1, 1, 2), nodes.stream().map(Node::column).toList());
        // By that rule, learn_code and copy_code chain along row 0 at columns 1 and 2. read_codex
        // and first_dig, both at column 1, move to rows 1 and 2 because row 0 is taken there.
        // install_builder then follows first_dig at column 2 on row 2.
        assertEquals(List.of(0, 0, 0, 1, 2, 2), nodes.stream().map(Node::row).toList());
        // first_dig's hint is its raw key, and it is framed as a goal while place_miner is a task.
        assertEquals("quest.first_dig.hint", nodes.get(4).hint());
        assertEquals(QuestListModel.Frame.GOAL, nodes.get(4).frame());
        assertEquals(QuestListModel.Frame.TASK, nodes.get(0).frame());
    }

    @Test
    void theTrackerFollowsThePinOrTheFirstOpenQuest() {
        List<Node> nodes = tree(DONE);
        ContentId dig = ContentId.parse("telretra:welcome/first_dig");
        // With no pin, the first open quest, copy_code, is tracked.
        assertEquals("copy_code", path(QuestListModel.tracked(nodes, null, false)));
        assertEquals("first_dig", path(QuestListModel.tracked(nodes, dig, false)));
        // A done pin gives way to the first open quest.
        assertEquals("copy_code", path(QuestListModel.tracked(nodes, nodes.getFirst().id(), false)));
        // With the last flag set, tracked returns null even with a pin.
        assertNull(QuestListModel.tracked(nodes, dig, true));

        // Two done quests don't finish the tutorial, but adding copy_code does, even while
        // read_codex and later quests stay open.
        assertFalse(QuestListModel.tutorialFinished(QUESTS, DONE));
        assertTrue(QuestListModel.tutorialFinished(QUESTS,
                Set.of("telretra:welcome/place_miner", "telretra:welcome/learn_code", "telretra:welcome/copy_code")));
        // doneCount gives 2 for the two done ids.
        assertEquals(2, QuestListModel.doneCount(QUESTS, DONE));
    }
}
