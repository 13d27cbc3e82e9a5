/*
 * Shows the player's skill tree on the hub's Skills tab as a row of branch tabs above a scrolling
 * list with one button per node of the selected branch. init builds the tab bar, an empty scroll
 * panel and Close, then selects the current branch's tab and looks up the focus node's button.
 * onBranch is the only code that fills the buttons map and the panel, so focus can land on a node
 * only if that map is filled by the time init reads it. focusedNodeId and branch() expose the
 * current view to callers.
 */
package telretra.editor.progress;

import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.content.model.SkillTreeNode;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.gui.TabBar;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;

/**
 * The player skill tree: a {@link TabBar} of branches over a {@link ScrollPanel}
 * of the selected branch's nodes as {@link PushButton}s, whose hover tooltips list
 * the node's prerequisites and details.
 *
 * <p>The focus lands on the given node when the opened branch shows it, otherwise
 * on Close. The branch bar always carries every branch.</p>
 */
public final class SkillTreeScreen extends HubScreen {

    private static final int MARGIN = 8;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_WIDTH = 90;
    private static final int BRANCHES_Y = 28;
    private static final int BRANCH_WIDTH = 120;
    private static final int NODES_Y = 52;
    private static final int GAP = 4;
    private static final int SCROLLBAR = 10;

    /**
     * Fixed list of every branch in enum order; a tab's index maps to its branch through get and
     * indexOf.
     */
    private static final java.util.List<SkillTreeNode.Tree> TREES =
            java.util.List.of(SkillTreeNode.Tree.values());

    private final SkillTreeModel model;
    private final @Nullable ContentId focus;
    /** The buttons of the selected branch's nodes, by node id. */
    private final java.util.Map<ContentId, PushButton> buttons = new java.util.LinkedHashMap<>();
    /**
     * Replaced by onBranch whenever a tab is chosen, so branch() reports the branch the player
     * left open.
     */
    private SkillTreeNode.Tree branch;
    /**
     * Null until init runs; onBranch does nothing while it is null.
     */
    private @Nullable ScrollPanel list;

    public SkillTreeScreen(SkillTreeModel model, Hub hub) {
        // Opens on the model's first branch and focuses its first locked node, or no node when
        // none is locked.
        this(model, model.firstBranch(), model.firstLocked()
                .map(SkillTreeModel.Node::id).orElse(null), hub);
    }

    /** Opens on the given branch, focusing the given node when that branch shows it. */
    public SkillTreeScreen(SkillTreeModel model, SkillTreeNode.Tree branch,
            @Nullable ContentId focus, Hub hub) {
        super(Texts.translatable("ui.telretra.skilltree.title"), HubTab.SKILLS, hub);
        this.model = model;
        this.branch = branch;
        this.focus = focus;
    }

    public SkillTreeNode.Tree branch() { return branch; }

    /** The focused node of the current branch, when a button holds focus. */
    public Optional<ContentId> focusedNodeId() {
        // Walks the map in insertion order and returns the first focused button's id; empty when
        // Close, the tab bar or nothing holds focus.
        return buttons.entrySet().stream()
                .filter(entry -> entry.getValue().isFocused())
                .map(Map.Entry::getKey)
                .findFirst();
    }

    @Override
    protected void init() {
        addTabBar();
        // Each tab is BRANCH_WIDTH, capped by an equal share of the inner width, and the bar is
        // centered. For example, with a width of 400 and three branches, a tab is min(120, 384 / 3
        // = 128) = 120, the bar is 360 wide and starts at x 20.
        int barWidth = Math.min(BRANCH_WIDTH, (width - MARGIN * 2) / TREES.size()) * TREES.size();
        var labels = new java.util.ArrayList<net.minecraft.network.chat.Component>();
        for (var tree : TREES) labels.add(Texts.translatable(SkillTreeModel.treeKey(tree)));
        var tabs = add(TabBar.row(labels,
                (width - barWidth) / 2, BRANCHES_Y,
                Math.min(BRANCH_WIDTH, (width - MARGIN * 2) / TREES.size()), BUTTON_HEIGHT,
                this::onBranch));

        int bottomY = height - MARGIN - BUTTON_HEIGHT;
        // Starts with an empty box; the height is kept at least 1 on very short screens.
        var scroll = add(new ScrollPanel(telretra.editor.gui.LinearBox.vertical(), Math.max(1,
                bottomY - GAP - NODES_Y)));
        scroll.arrange(MARGIN, NODES_Y);
        this.list = scroll;
        var close = add(PushButton.builder(
                        Texts.translatable("ui.telretra.skilltree.close"), this::closeScreen)
                .bounds(width - MARGIN - BUTTON_WIDTH, bottomY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        bodyPanel(MARGIN - 2, NODES_Y - 2, width - MARGIN * 2 + 4,
                bottomY - GAP - NODES_Y + 4);

        tabs.select(TREES.indexOf(branch), false);
        // The model decides whether the focus node belongs to this branch; if not, or no button
        // exists for it, Close takes the focus.
        var kept = model.node(branch, focus);
        var focused = kept.isPresent()
                ? buttons.get(kept.get().id()) : null;
        if (focused != null) {
            scroll.preferFocus(focused);
            setInitialFocus(scroll);
        } else {
            setInitialFocus(close);
        }
    }

    @Override
    protected void setInitialFocus() {
        // Resolved in init(): the focused node or Close — not the tab bar.
    }

    private void onBranch(int index) {
        var panel = list;
        if (panel == null) return;
        this.branch = TREES.get(index);
        // Cleared first so buttons from the previous branch are never reported by focusedNodeId.
        buttons.clear();
        int rowWidth = width - MARGIN * 2 - SCROLLBAR;
        var rows = telretra.editor.gui.LinearBox.vertical().spacing(GAP);
        // An optional note, when the model has one, sits above the nodes.
        model.noteKey().ifPresent(key -> rows.add(
                new telretra.editor.gui.WrappedText(0, 0, Texts.translatable(key), font)
                        .setMaxWidth(rowWidth)));
        // A branch with no column shows only the note, if any.
        for (var node : model.columns().getOrDefault(branch, java.util.List.of())) {
            buttons.put(node.id(), rows.add(nodeButton(node, rowWidth)));
        }
        panel.setContent(rows);
    }

    private static PushButton nodeButton(SkillTreeModel.Node node, int rowWidth) {
        java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        if (!node.prerequisiteTitles().isEmpty()) {
            lines.add(Texts.translatable("ui.telretra.skilltree.prerequisites",
                    String.join(", ", node.prerequisiteTitles())));
        }
        for (var detail : node.details()) {
            lines.add(Texts.translatable(detail.key(), detail.argument()));
        }
        // Pressing does nothing; the button exists to show the label and tooltip, which is null
        // when there are no prerequisites or details.
        return PushButton.builder(label(node), () -> {})
                .bounds(0, 0, rowWidth, BUTTON_HEIGHT)
                .tooltip(lines.isEmpty() ? null
                        : net.minecraft.network.chat.CommonComponents.joinLines(lines))
                .build();
    }

    /** The node's title with its status; green once unlocked, gray while locked. */
    private static net.minecraft.network.chat.MutableComponent label(
            SkillTreeModel.Node node) {
        var entry = node.label();
        // The label key gets the title and the translated status text as its two arguments.
        var named = Texts.translatable(entry.key(), entry.title(),
                Texts.translatable(entry.statusKey()));
        return switch (node.status()) {
            case UNLOCKED -> named.withStyle(net.minecraft.ChatFormatting.GREEN);
            case AVAILABLE -> named;
            case LOCKED -> named.withStyle(net.minecraft.ChatFormatting.GRAY);
        };
    }

}
