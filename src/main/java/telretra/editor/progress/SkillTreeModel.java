package telretra.editor.progress;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.common.progression.ProgressSyncData;
import telretra.content.ContentId;
import telretra.content.model.SkillTreeNode;
import telretra.i18n.MessageKey;

/**
 * The skill tree as one player stands in it. A node is unlocked once its prerequisites are, its
 * mission is completed and the player holds its stars; it is available when only its own
 * mission or stars are missing, and locked while a prerequisite is.
 */
public final class SkillTreeModel {

    private static final String NODE_KEY = "ui.telretra.skilltree.node";
    private static final String TEXT_KEY = "ui.telretra.skilltree.detail.text";
    private static final String STARS_KEY = "ui.telretra.skilltree.detail.stars";
    private static final String STORY_OFF_KEY = "ui.telretra.skilltree.note.story_off";

    public enum Status {
        UNLOCKED,
        AVAILABLE,
        LOCKED
    }

    /** A line of a node's tooltip: a lang key and its one argument. */
    public record Detail(String key, Object argument) {}

    /** A node's button text: {@code key} formats the title and the status. */
    public record Label(String key, String title, String statusKey) {}

    public record Node(
            ContentId id,
            SkillTreeNode.Tree tree,
            Label label,
            Status status,
            List<String> prerequisiteTitles,
            List<Detail> details) {
        public Node {
            prerequisiteTitles = List.copyOf(prerequisiteTitles);
            details = List.copyOf(details);
        }
    }

    private final Map<SkillTreeNode.Tree, List<Node>> columns;
    private final boolean storyEnabled;

    private SkillTreeModel(Map<SkillTreeNode.Tree, List<Node>> columns, boolean storyEnabled) {
        this.columns = columns;
        this.storyEnabled = storyEnabled;
    }

    public static SkillTreeModel of(List<SkillTreeNode> nodes, ProgressSyncData progress,
            Function<MessageKey, String> render) {
        // A later node with a duplicate id replaces the earlier one here, though both still get a
        // row.
        Map<ContentId, SkillTreeNode> byId = new HashMap<>();
        nodes.forEach(node -> byId.put(node.id(), node));
        // Shared by every node, so each node's unlock check runs at most once per build.
        Map<ContentId, Boolean> unlocked = new HashMap<>();
        Map<SkillTreeNode.Tree, List<Node>> columns = new EnumMap<>(SkillTreeNode.Tree.class);
        // Nodes are sorted by tree, then order, then id. The EnumMap also keeps trees in
        // declaration order, and firstLocked relies on that to go branch by branch.
        nodes.stream()
                .sorted(Comparator.comparing(SkillTreeNode::tree).thenComparingInt(SkillTreeNode::order)
                        .thenComparing(SkillTreeNode::id))
                .forEach(node -> {
                    // A prerequisite id with no node reads as not unlocked, which keeps this node
                    // LOCKED.
                    boolean ready = node.requires().stream()
                            .allMatch(required -> unlocked(byId.get(required), byId, progress, unlocked));
                    // A node reaches AVAILABLE or UNLOCKED only once every prerequisite is
                    // unlocked. After that, its own mission and stars decide between the two.
                    Status status = !ready ? Status.LOCKED
                            : unlocked(node, byId, progress, unlocked) ? Status.UNLOCKED : Status.AVAILABLE;
                    List<String> titles = node.requires().stream()
                            .map(byId::get)
                            .map(required -> required == null ? "" : render.apply(required.title()))
                            .filter(title -> !title.isEmpty())
                            .toList();
                    List<Detail> details = new ArrayList<>();
                    details.add(new Detail(TEXT_KEY, render.apply(node.text())));
                    // A node needing no stars gets no stars line.
                    if (node.stars() > 0) {
                        details.add(new Detail(STARS_KEY, node.stars()));
                    }
                    Label label = new Label(NODE_KEY, render.apply(node.title()),
                            "ui.telretra.skilltree.status." + status.name().toLowerCase(Locale.ROOT));
                    columns.computeIfAbsent(node.tree(), tree -> new ArrayList<>())
                            .add(new Node(node.id(), node.tree(), label, status, titles, details));
                });
        // Each column is frozen once every node has been added, and the EnumMap keeps its keys.
        columns.replaceAll((tree, column) -> List.copyOf(column));
        return new SkillTreeModel(columns, progress.storyEnabled());
    }

    /** Whether the node's prerequisites, mission and stars are all met; a missing node never is. */
    private static boolean unlocked(@Nullable SkillTreeNode node, Map<ContentId, SkillTreeNode> byId,
            ProgressSyncData progress, Map<ContentId, Boolean> known) {
        if (node == null) {
            return false;
        }
        Boolean cached = known.get(node.id());
        if (cached != null) {
            return cached;
        }
        // Marked first, so a cycle of prerequisites reads as locked instead of looping.
        known.put(node.id(), false);
        ContentId mission = node.mission();
        // A node without a mission needs only stars and prerequisites. The mission is matched by
        // its string form against the completed set. Stars are a threshold the player must reach,
        // not a cost.
        boolean met = (mission == null || progress.completed().contains(mission.toString()))
                && progress.stars() >= node.stars()
                && node.requires().stream().allMatch(required -> unlocked(byId.get(required), byId, progress, known));
        known.put(node.id(), met);
        return met;
    }

    /** Every branch's nodes in order; a branch without nodes is absent. */
    public Map<SkillTreeNode.Tree, List<Node>> columns() {
        return columns;
    }

    /** The first node, branch by branch, that is not unlocked yet. */
    public Optional<Node> firstLocked() {
        return columns.values().stream().flatMap(List::stream)
                .filter(node -> node.status() != Status.UNLOCKED)
                .findFirst();
    }

    /** The branch to open on: the one of {@link #firstLocked}, else the first with nodes. */
    public SkillTreeNode.Tree firstBranch() {
        // When there are no nodes at all, the first Tree constant is used.
        return firstLocked().map(Node::tree)
                .or(() -> columns.keySet().stream().findFirst())
                .orElse(SkillTreeNode.Tree.values()[0]);
    }

    /** The node in the branch; empty for a null id or one outside the branch. */
    public Optional<Node> node(SkillTreeNode.Tree branch, @Nullable ContentId id) {
        // A null id matches nothing, since node ids are compared with equals.
        return columns.getOrDefault(branch, List.of()).stream().filter(node -> node.id().equals(id)).findFirst();
    }

    /** A note above the nodes: that missions are off, so the nodes needing one stay shut. */
    public Optional<String> noteKey() {
        // The note shows only while the story is switched off.
        return storyEnabled ? Optional.empty() : Optional.of(STORY_OFF_KEY);
    }

    public static String treeKey(SkillTreeNode.Tree tree) {
        return "ui.telretra.skilltree.tree." + tree.name().toLowerCase(Locale.ROOT);
    }
}
