package telretra.editor.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.Quest;
import telretra.i18n.MessageKey;

/**
 * The quest book as the hub draws it: every quest with its state and its cell in a grid where
 * each quest stands in a column after its parents.
 */
public final class QuestListModel {

    /** Where a quest stands for the player. */
    public enum State {
        AVAILABLE,
        LOCKED,
        DONE
    }

    /** The advancement frame a quest is drawn in: a goal for a bot's run, a task otherwise. */
    public enum Frame {
        TASK,
        GOAL
    }

    /**
     * One quest, its texts rendered.
     *
     * @param column its depth: one more than its deepest parent's
     * @param row    its line in the grid; a quest keeps its first parent's line when that is free
     * @param icon   the item shown for it; null for none
     */
    public record Node(
            ContentId id,
            String title,
            String text,
            String hint,
            State state,
            int column,
            int row,
            List<ContentId> parents,
            Map<ContentId, Integer> load,
            Map<ContentId, Integer> reward,
            @Nullable ContentId icon,
            Frame frame) {}

    private QuestListModel() {
    }

    /**
     * The quests in book order (their order, then id). A quest is done when its id is in
     * {@code done}, available when every parent is, and locked otherwise.
     */
    public static List<Node> tree(Collection<Quest> quests, Set<String> done, Function<MessageKey, String> render) {
        // Book order is order, then id. Every later step, including row assignment, follows it.
        List<Quest> ordered = quests.stream()
                .sorted(Comparator.comparingInt(Quest::order).thenComparing(Quest::id))
                .toList();
        Map<ContentId, Quest> byId = new HashMap<>();
        ordered.forEach(quest -> byId.put(quest.id(), quest));
        Map<ContentId, Integer> columns = new HashMap<>();
        Map<ContentId, Integer> rows = new HashMap<>();
        Map<Integer, Set<Integer>> taken = new HashMap<>();
        int nextTreeRow = 0;
        List<Node> nodes = new ArrayList<>();
        for (Quest quest : ordered) {
            // Each quest starts with a fresh visiting set, but known columns are shared, so every
            // depth is worked out once.
            int column = column(quest, byId, columns, new HashSet<>());
            Set<Integer> used = taken.computeIfAbsent(column, c -> new HashSet<>());
            ContentId first = quest.parents().isEmpty() ? null : quest.parents().getFirst();
            // A quest takes its first parent's row only when that parent is already placed. A
            // parent later in book order has not been placed yet, so the quest opens a new tree
            // row.
            int row = first != null && rows.containsKey(first) ? rows.get(first) : nextTreeRow;
            // The row moves down until it is free in this column. For example, two children of a
            // row-0 quest in column 1 land on rows 0 and 1.
            while (used.contains(row)) {
                row++;
            }
            used.add(row);
            rows.put(quest.id(), row);
            // The next tree starts below every row used so far.
            nextTreeRow = Math.max(nextTreeRow, row + 1);
            // DONE wins over parent state. A quest without parents is always AVAILABLE, since
            // allMatch over none is true.
            State state = done.contains(quest.id().toString()) ? State.DONE
                    : quest.parents().stream().allMatch(parent -> done.contains(parent.toString()))
                            ? State.AVAILABLE : State.LOCKED;
            MessageKey hint = quest.hint();
            nodes.add(new Node(quest.id(), render.apply(quest.title()), render.apply(quest.text()),
                    hint == null ? "" : render.apply(hint), state, column, row, quest.parents(),
                    quest.load(), quest.reward(), quest.icon(), quest.run() != null ? Frame.GOAL : Frame.TASK));
        }
        return List.copyOf(nodes);
    }

    /** One more than the deepest known parent; a parent cycle counts as no parent. */
    private static int column(Quest quest, Map<ContentId, Quest> byId, Map<ContentId, Integer> known,
            Set<ContentId> visiting) {
        Integer cached = known.get(quest.id());
        if (cached != null) {
            return cached;
        }
        visiting.add(quest.id());
        int column = 0;
        for (ContentId parent : quest.parents()) {
            Quest above = byId.get(parent);
            // Unknown parents are skipped. So is a parent still on the current path, which is how
            // a cycle counts as no parent.
            if (above != null && !visiting.contains(parent)) {
                column = Math.max(column, column(above, byId, known, visiting) + 1);
            }
        }
        // Taken off the path so that a sibling sharing this ancestor is not mistaken for a cycle.
        visiting.remove(quest.id());
        known.put(quest.id(), column);
        return column;
    }

    /**
     * The quest the tracker shows: none while it is switched off, else the pinned quest unless it
     * is done or gone, else the first available one.
     */
    public static @Nullable Node tracked(List<Node> nodes, @Nullable ContentId pinned, boolean off) {
        if (off) {
            return null;
        }
        for (Node node : nodes) {
            // A pinned quest is shown even while locked; only DONE or absence passes it over. A
            // null pin matches nothing.
            if (node.id().equals(pinned) && node.state() != State.DONE) {
                return node;
            }
        }
        // The result is null when no quest is available.
        return nodes.stream().filter(node -> node.state() == State.AVAILABLE).findFirst().orElse(null);
    }

    /** Whether every tutorial quest is done. */
    public static boolean tutorialFinished(Collection<Quest> quests, Set<String> done) {
        // This is true when there are no tutorial quests.
        return quests.stream().filter(Quest::tutorial).allMatch(quest -> done.contains(quest.id().toString()));
    }

    /** How many of the quests are done. */
    public static int doneCount(Collection<Quest> quests, Set<String> done) {
        return (int) quests.stream().filter(quest -> done.contains(quest.id().toString())).count();
    }
}
