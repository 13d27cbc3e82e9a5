package telretra.editor.hub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.FocusMove;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.gui.WrappedText;
import telretra.editor.quest.QuestListModel;
import telretra.editor.screen.TelretraStyle;

/// The hub's quest mode: the quests as an advancement-style graph, with a panel beside it describing the selected
/// quest and a button that pins it to the tracker. Dragging, the mouse wheel and the arrow keys move over the graph.
/// The view is restored when the hub is reopened, unless the quest behind it has changed state since.
///
/// The look follows the vanilla advancement screen: grid stride, frame sprites, links and clipped drag panning.
public final class QuestsScreen extends HubScreen {
    private static final int MARGIN = 8;
    private static final int TOP = 28; // below the tab strip
    private static final int GAP = 4;
    private static final int FRAME = 26; // a goal node's render size, in pixels
    private static final int CELL = 32;  // the grid's stride, in pixels
    private static final int PAD = 8;    // empty space around the drawn area, so it can be pulled back from the edges
    private static final int PANEL_MAX_WIDTH = 200;
    private static final int SCROLLBAR = 10; // width kept beside the panel's text for its scrollbar
    private static final int SCROLL_STEP = 16;
    /**
     * Translucent black drawn over a locked node.
     */
    private static final int LOCKED_SHADE = 0x90000000;
    private static final int HOVERED_RING = 0x80FFFFFF;
    private static final int BUTTON_PADDING = 12; // added to a label's width for a button
    private static final int ADVANCEMENTS_WIDTH = 120;
    private static final Identifier LOCK = Identifier.withDefaultNamespace("container/cartography_table/locked");
    private static final Identifier CHECK = Identifier.withDefaultNamespace("icon/checkmark");
    private static final String STACK_KEY = "ui.telretra.quest.stack";

    /// The quest the kept view was looking at, its state then, and the pan offset; the view is only restored while
    /// that state is unchanged.
    private static @Nullable ContentId keptId;
    /**
     * Compared by identity with the node's state; any change of state drops the kept view.
     */
    private static QuestListModel.@Nullable State keptState;
    private static double keptPanX;
    private static double keptPanY;
    /// The quest the tracker is pinned to, if any, and whether the tracker was switched off.
    private static @Nullable ContentId pinned;
    /**
     * Kept apart from pinned, so a null pin can mean either automatic tracking or the tracker
     * switched off.
     */
    private static boolean trackerOff;

    private final List<QuestListModel.Node> nodes;
    private final Runnable advancements;
    private final Map<ContentId, QuestListModel.Node> byId = new HashMap<>();
    /// The node buttons; added for input only and drawn by {@link #draw} inside the graph's clip.
    private final List<NodeButton> buttons = new ArrayList<>();
    /// The hint line, wrapped once in {@link #init} instead of every frame.
    private List<FormattedCharSequence> help = List.of();
    private int graphX;
    private int graphY;
    private int graphWidth;
    private int graphHeight;
    private int panelX;
    private int panelWidth;
    private int contentWidth;  // the grid's drawn extent, so there is no dead space to drag through
    private int contentHeight;
    private double panX; // the grid's current offset, clamped to the graph shown ({@link #pan})
    private double panY;
    private boolean panning; // whether a drag started on the graph, so it doesn't pan from elsewhere
    private QuestListModel.@Nullable Node selected;
    private @Nullable ScrollPanel panel;
    private final List<PushButton> bottomButtons = new ArrayList<>(); // the Advancements and Close pair

    public QuestsScreen(final List<QuestListModel.Node> nodes, final Hub hub, final Runnable advancements) {
        super(Texts.translatable(HubTab.QUESTS.titleKey()), HubTab.QUESTS, hub);
        // Copied so the list and the id map built from it cannot drift apart.
        this.nodes = List.copyOf(nodes);
        this.advancements = advancements;
        // With duplicate ids the later node wins in the map.
        this.nodes.forEach(node -> byId.put(node.id(), node));
    }

    protected void init() {
        addTabBar();
        // Bottom buttons are 20 pixels high, one margin above the screen's lower edge.
        final int closeY = height - MARGIN - PushButton.DEFAULT_HEIGHT;
        bottomButtons.clear();
        bottomButtons.add(PushButton.builder(
                Texts.translatable("ui.telretra.hub.quests.advancements"), advancements
            ).bounds(MARGIN, closeY, ADVANCEMENTS_WIDTH, PushButton.DEFAULT_HEIGHT).build());
        bottomButtons.add(PushButton.builder(
                Texts.translatable("ui.telretra.hub.close"), this::closeScreen
            ).bounds(width - MARGIN - 90, closeY, 90, PushButton.DEFAULT_HEIGHT).build());
        // init runs again on resize, so the buttons and panel of the previous layout are dropped
        // before rebuilding.
        buttons.clear();
        panel = null;
        if (nodes.isEmpty()) { // nothing to draw: only the bottom buttons
            help = List.of();
            addBottomButtons();
            return;
        }

        // The hint wraps in the space between the Advancements and Close buttons; at least 1 keeps
        // split valid on tiny screens.
        help = font.split(
            Texts.translatable("ui.telretra.hub.quests.drag"),
            Math.max(1, width - MARGIN * 2 - ADVANCEMENTS_WIDTH - MARGIN - 90)
        );
        // The graph ends a gap above whichever is higher, the buttons or the hint lines.
        final int fieldBottom = Math.min(closeY, height - MARGIN - help.size() * font.lineHeight) - GAP;
        // The panel takes two fifths of the width up to 200 pixels: 400 wide gives 160, 800 wide
        // gives 200.
        panelWidth = Math.min(PANEL_MAX_WIDTH, width * 2 / 5);
        panelX = width - MARGIN - panelWidth;
        graphX = MARGIN;
        graphY = TOP;
        graphWidth = Math.max(1, panelX - GAP - MARGIN);
        graphHeight = Math.max(1, fieldBottom - TOP);
        final int columns = nodes.stream().mapToInt(QuestListModel.Node::column).max().orElse(0) + 1;
        final int rows = nodes.stream().mapToInt(QuestListModel.Node::row).max().orElse(0) + 1;
        // The last cell's spare stride is dropped and padding added on both sides: 3 columns give
        // 3*32-6+16 = 106 pixels.
        contentWidth = columns * CELL - (CELL - FRAME) + 2 * PAD;
        contentHeight = rows * CELL - (CELL - FRAME) + 2 * PAD;
        nodes.stream()
            .sorted(Comparator.comparingInt(QuestListModel.Node::row).thenComparingInt(QuestListModel.Node::column))
            .forEach(node -> buttons.add(addInputOnly(new NodeButton(node))));
        final var kept = keptId == null ? null : byId.get(keptId);
        // The kept pan is restored only while the quest's state is unchanged; otherwise the view
        // centres on the starting node.
        if (kept != null && kept.state() == keptState) {
            selected = kept;
            pan(keptPanX, keptPanY);
        } else {
            final var top = firstToDo();
            selected = top;
            // Aims the node's centre at the graph's centre; pan then clamps this into range.
            pan(graphWidth / 2. - (MARGIN + top.column() * CELL + FRAME / 2.),
                graphHeight / 2. - (MARGIN + top.row() * CELL + FRAME / 2.));
        }
        showPanel();
        // Runs after showPanel, since focusing a node selects it and that would otherwise rebuild
        // the panel twice.
        focusSelected();
    }

    /// Re-adds the Advancements and Close pair, so they stay above a panel added after them.
    private void addBottomButtons() {
        for (final var button : bottomButtons) {
            // Removing first avoids adding the same widget twice while moving it to the end of the
            // widget order.
            remove(button);
            add(button);
        }
    }

    /// Gives the keyboard focus to the selected node's button.
    private void focusSelected() {
        final var shown = selected;
        buttons.stream()
            .filter(button -> button.node.equals(shown))
            .findFirst()
            .ifPresent(this::setInitialFocus);
    }

    /// Initial focus is set by {@link #focusSelected} instead.
    @Override protected void setInitialFocus() {
    }

    /// The node to start on when no view is kept: the first available quest, else the last done one, else the first.
    private QuestListModel.Node firstToDo() {
        // nodes is not empty here, since init returns early on an empty list.
        return nodes.stream().filter(node -> node.state() == QuestListModel.State.AVAILABLE).findFirst()
            .or(() -> nodes.stream().filter(node -> node.state() == QuestListModel.State.DONE).reduce((a, b) -> b))
            .orElse(nodes.get(0));
    }

    /// Moves the grid to the clamped offset and places the node buttons there, keeping the view for the selected node.
    private void pan(final double toX, final double toY) {
        panX = clamp(toX, graphWidth, contentWidth);
        panY = clamp(toY, graphHeight, contentHeight);
        for (final var button : buttons) button.setPosition(nodeX(button.node), nodeY(button.node));
        final var shown = selected;
        // Every pan, by drag, wheel or key, updates the kept view.
        if (shown != null) remember(shown, panX, panY);
    }

    /// Centres the grid when it fits the view, and otherwise keeps the offset within the grid's extent.
    private static double clamp(final double offset, final int view, final int extent) {
        // A grid smaller than the view is centred, e.g. view 200, extent 106 gives 47. Otherwise
        // the offset stays between view-extent and 0, so no edge of the grid comes inside the
        // view.
        return extent <= view ? (view - extent) / 2. : Math.min(0, Math.max(offset, view - extent));
    }

    private int nodeX(final QuestListModel.Node node) {
        return graphX + (int) Math.round(panX) + PAD + node.column() * CELL;
    }

    private int nodeY(final QuestListModel.Node node) {
        return graphY + (int) Math.round(panY) + PAD + node.row() * CELL;
    }

    /// Pans the least that puts the node fully in view, for keyboard focus.
    private void reveal(final QuestListModel.Node node) {
        double toX = panX;
        double toY = panY;
        final int childX = PAD + node.column() * CELL;
        final int childY = PAD + node.row() * CELL;
        // Keeps a margin between the node and the view's left and top edges, then the right and
        // bottom edges; when both cannot hold, the right and bottom one wins.
        toX = Math.max(toX, MARGIN - childX);
        toX = Math.min(toX, graphWidth - MARGIN - FRAME - childX);
        toY = Math.max(toY, MARGIN - childY);
        toY = Math.min(toY, graphHeight - MARGIN - FRAME - childY);
        pan(toX, toY);
    }

    /// Selects the node, keeps the view for it and shows its quest in the panel.
    private void select(final QuestListModel.Node node) {
        // Reselecting the same node keeps the panel, so its scroll position and focus are not
        // lost.
        if (node.equals(selected)) return;
        selected = node;
        remember(node, panX, panY);
        showPanel();
    }

    /// Keeps the view for {@link #init} to restore, unless the quest behind it has since progressed.
    private static void remember(final QuestListModel.Node node, final double toX, final double toY) {
        keptId = node.id();
        keptState = node.state();
        keptPanX = toX;
        keptPanY = toY;
    }

    /// Drops the kept view and the pinned quest, and switches the tracker back on.
    public static void forgetView() {
        keptId = null;
        keptState = null;
        pinned = null;
        trackerOff = false;
    }

    /// The quest the tracker is pinned to, or {@code null}.
    public static @Nullable ContentId pinned() {
        return pinned;
    }

    /// Whether the tracker was switched off.
    public static boolean trackerOff() {
        return trackerOff;
    }

    /// Pins the tracker to the given quest, or switches it off for {@code null}.
    public static void track(final @Nullable ContentId quest) {
        pinned = quest;
        trackerOff = quest == null;
    }

    /// Replaces the panel with one for the selected node: its description, then the track button unless the quest
    /// is done.
    private void showPanel() {
        final var shown = selected;
        if (shown == null) return;
        final var previous = panel;
        if (previous != null) remove(previous);
        // Two pixels for the one-pixel border on each side.
        final int textWidth = Math.max(1, panelWidth - 2 - SCROLLBAR); // minus the border and the scrollbar
        final var layout = LinearBox.vertical().spacing(GAP);
        layout.add(text(describe(shown), textWidth));
        // The track button is also left out for done quests since done ones cannot be the active
        // goal.
        if (shown.state() != QuestListModel.State.DONE) { // a done quest has nothing to pin
            layout.add(new TrackButton(shown, textWidth));
        }
        // The panel is as tall as the graph, inside its border.
        final var body = new ScrollPanel(layout, Math.max(1, graphHeight - 2));
        body.arrange(panelX + 1, graphY + 1);
        panel = add(body);
        addBottomButtons();
    }

    private boolean isTracked(final QuestListModel.Node node) {
        // Asks the model which quest the tracker shows now, so an unpinned quest can still read as
        // tracked when it is picked automatically.
        final var track = QuestListModel.tracked(nodes, pinned, trackerOff);
        return track != null && track.id().equals(node.id());
    }

    private Component trackLabel(final QuestListModel.Node node) {
        return Texts.translatable(isTracked(node) ? "ui.telretra.hub.quests.untrack" : "ui.telretra.hub.quests.track");
    }

    private int buttonWidth(final Component label, final int max) {
        return Math.min(max, font.width(label) + BUTTON_PADDING);
    }

    /// Wrapped text that can take the keyboard focus.
    private WrappedText text(final Component message, final int width) {
        return new WrappedText(0, 0, message, font).setMaxWidth(width).setFocusable(true);
    }

    private Component describe(final QuestListModel.Node node) {
        // Progress counts all nodes of this screen, not only the selected one's branch.
        final int done = (int) nodes.stream().filter(each -> each.state() == QuestListModel.State.DONE).count();
        MutableComponent text = (done == nodes.size()
            ? Texts.translatable("ui.telretra.hub.quests.all_done")
            : Texts.translatable("ui.telretra.hub.quests.progress", done, nodes.size())
        ).append(CommonComponents.NEW_LINE).append(CommonComponents.NEW_LINE);
        text = text.append(Texts.literal(node.title())).append(CommonComponents.SPACE)
            .append(ComponentUtils.wrapInSquareBrackets(stateWord(node.state())).withStyle(switch (node.state()) {
                case AVAILABLE -> ChatFormatting.YELLOW;
                case LOCKED -> ChatFormatting.GRAY;
                case DONE -> ChatFormatting.GREEN;
            }))
            .append(CommonComponents.NEW_LINE).append(node.text());
        if (node.state() == QuestListModel.State.AVAILABLE) {
            text = text.append(CommonComponents.NEW_LINE)
                .append(Texts.translatable("ui.telretra.hub.quests.hint", node.hint()));
        }
        final var load = stacks(node.load());
        // The items the quest asks for are listed only while it is not done.
        if (node.state() != QuestListModel.State.DONE && !load.isEmpty()) { // done, the quest no longer asks
            text = text.append(CommonComponents.NEW_LINE)
                .append(Texts.translatable(
                    "ui.telretra.hub.quests.load",
                    ComponentUtils.formatList(load, ComponentUtils.DEFAULT_NO_STYLE_SEPARATOR)
                ));
        }
        // Only the parents still to be done.
        final var first = node.parents().stream().map(byId::get)
            .filter(parent -> parent != null && parent.state() != QuestListModel.State.DONE)
            .map(parent -> Texts.literal(parent.title()))
            .toList();
        if (node.state() == QuestListModel.State.LOCKED && !first.isEmpty()) {
            text = text.append(CommonComponents.NEW_LINE).append(Texts.translatable(
                    "ui.telretra.hub.quests.requires",
                    ComponentUtils.formatList(first, ComponentUtils.DEFAULT_NO_STYLE_SEPARATOR)
                ).withStyle(ChatFormatting.GRAY));
        }
        final var stacks = stacks(node.reward());
        if (!stacks.isEmpty()) {
            text = text.append(CommonComponents.NEW_LINE)
                .append(Texts.translatable(
                    "ui.telretra.hub.quests.reward",
                    ComponentUtils.formatList(stacks, ComponentUtils.DEFAULT_NO_STYLE_SEPARATOR)
                ));
        }
        return text;
    }

    private static Component stateWord(final QuestListModel.State state) {
        return Texts.translatable("ui.telretra.hub.quests." + switch (state) {
            case AVAILABLE -> "available";
            case LOCKED -> "locked";
            case DONE -> "done";
        });
    }

    private static List<Component> stacks(final Map<ContentId, Integer> reward) {
        final List<Component> stacks = new ArrayList<>();
        // Items not in the registry are left out without notice, so the list can be shorter than
        // the map.
        reward.forEach((id, count) -> item(id).ifPresent(item -> stacks.add(
            Texts.translatable(STACK_KEY, item.getDefaultInstance().getHoverName(), count)
        )));
        return stacks;
    }

    /// The goal's own icon, or an empty stack if none was set or the item isn't known here: the hub must draw even then.
    public static ItemStack icon(final QuestListModel.Node node) {
        final var id = node.icon();
        if (id == null) return ItemStack.EMPTY;
        return item(id).map(Item::getDefaultInstance).orElse(ItemStack.EMPTY);
    }

    private static Optional<Item> item(final ContentId id) {
        return BuiltInRegistries.ITEM.getOptional(Identifier.fromNamespaceAndPath(id.namespace(), id.path()));
    }

    @Override protected boolean keyPressed(final KeyInput input) {
        final var shown = panel;
        // Left or Shift+Tab from inside the panel goes back to the selected node; Ctrl+Shift+Tab
        // keeps its usual meaning.
        if (selected != null && shown != null && shown.isFocused()
                && (input.isLeft()
                    || input.isCycleFocus() && input.hasShiftDown() && !input.hasControlDown())) {
            focusSelected(); // return focus to the grid, not whichever nearby button happens to have it
            return true;
        }

        // Arrows move between nodes along the grid rather than by the default focus navigation.
        final var from = focusedNode();
        if (from != null) {
            final int dx = input.isRight() ? 1 : input.isLeft() ? -1 : 0;
            final int dy = input.isDown() ? 1 : input.isUp() ? -1 : 0;
            // Keys other than arrows fall through to the base handling.
            final var next = dx == 0 && dy == 0 ? Optional.<NodeButton>empty() : next(from.node, dx, dy);
            if (next.isPresent()) {
                setInitialFocus(next.get());
                return true;
            }
        }
        return super.keyPressed(input);
    }

    private @Nullable NodeButton focusedNode() {
        for (final var button : buttons) if (button.isFocused()) return button;
        return null;
    }

    /// The nearest node in the given direction, preferring ones in line with it.
    private Optional<NodeButton> next(final QuestListModel.Node from, final int dx, final int dy) {
        return buttons.stream()
            .filter(button -> dx * (button.node.column() - from.column()) + dy * (button.node.row() - from.row()) > 0)
            .min(Comparator.comparingInt(button -> {
                final int betweenX = button.node.column() - from.column();
                final int betweenY = button.node.row() - from.row();
                // The score is the distance ahead plus twice the sideways offset, so a node one
                // step aside counts like two steps ahead: moving right, (3,0) scores 3 and (1,1)
                // scores 3.
                return dx * betweenX + dy * betweenY + 2 * Math.abs(dx == 0 ? betweenX : betweenY);
            }));
    }

    private boolean inGraph(final double x, final double y) {
        return x >= graphX && x < graphX + graphWidth && y >= graphY && y < graphY + graphHeight;
    }

    @Override protected boolean mouseClicked(final MouseInput input) {
        // A drag pans only when it began with the left button inside the graph.
        panning = input.isLeft() && inGraph(input.x(), input.y());
        return super.mouseClicked(input);
    }

    @Override
    protected boolean mouseDragged(final MouseInput input, final double dx, final double dy) {
        if (panning) {
            pan(panX + dx, panY + dy);
            return true;
        }
        return super.mouseDragged(input, dx, dy);
    }

    @Override protected boolean mouseReleased(final MouseInput input) {
        panning = false;
        return super.mouseReleased(input);
    }

    @Override protected boolean mouseWheel(final double x, final double y, final double horizontal, final double vertical) {
        if (!buttons.isEmpty() && inGraph(x, y)) {
            if (contentHeight <= graphHeight) { // nothing to pan vertically, so the wheel would do nothing
                // Vertical wheel motion is turned into horizontal panning when the grid fits the
                // view's height.
                pan(panX + (horizontal + vertical) * SCROLL_STEP, panY);
            } else {
                pan(panX + horizontal * SCROLL_STEP, panY + vertical * SCROLL_STEP);
            }
            return true;
        }
        return super.mouseWheel(x, y, horizontal, vertical);
    }

    @Override protected void draw(final Canvas canvas, final int mouseX, final int mouseY, final float partialTick) {
        if (!buttons.isEmpty()) { // the map goes under what super draws
            TelretraStyle.panel(canvas, graphX, graphY, graphWidth, graphHeight);
            TelretraStyle.panel(canvas, panelX, graphY, panelWidth, graphHeight);
            // One pixel in from the frame, so nodes and links never cover its border.
            canvas.clip(graphX + 1, graphY + 1, graphX + graphWidth - 1, graphY + graphHeight - 1);
            links(canvas, false); // links still to do first, the done ones on top
            links(canvas, true);
            for (final var button : buttons) button.render(canvas, mouseX, mouseY, partialTick);
            canvas.unclip();
            int y = height - MARGIN - help.size() * font.lineHeight;
            for (final var line : help) {
                canvas.text(font, line, MARGIN + ADVANCEMENTS_WIDTH + GAP, y, 0xFF8FA3B8, false);
                y += font.lineHeight;
            }
        }
        super.draw(canvas, mouseX, mouseY, partialTick); // the screen's widgets, including the panel
    }

    /// Draws the links from each parent's right edge to the node, bending in the gap before the node's column.
    private void links(final Canvas canvas, final boolean done) {
        for (final var node : nodes) {
            final int x2 = nodeX(node);
            final int y2 = nodeY(node) + FRAME / 2;
            // Links bend midway through the gap before the node's column: 3 pixels left of it with
            // stride 32 and frame 26.
            final int bend = x2 - (CELL - FRAME) / 2;
            for (final var id : node.parents()) {
                final var parent = byId.get(id);
                if (parent == null || (parent.state() == QuestListModel.State.DONE) != done) continue;
                final int color = done ? 0xFF5FBF5F : 0xFF7F7F7F;
                final int y1 = nodeY(parent) + FRAME / 2;
                // Each link is three one-pixel fills: out from the parent, along the bend, and in
                // to the node.
                canvas.fill(nodeX(parent) + FRAME, y1, bend + 1, y1 + 1, color);
                canvas.fill(bend, Math.min(y1, y2), bend + 1, Math.max(y1, y2) + 1, color);
                canvas.fill(bend, y2, x2, y2 + 1, color);
            }
        }
    }

    /// One quest drawn as an advancement node: its frame sprite, the quest's icon and a mark for its state. Added for
    /// input only; {@link QuestsScreen#draw} draws it inside the graph's clip.
    private final class NodeButton extends PushButton {
        private final QuestListModel.Node node;
        private final ItemStack icon;
        private final Identifier frame;

        NodeButton(final QuestListModel.Node node) {
            super(0, 0, FRAME, FRAME, Texts.translatable(
                "ui.telretra.hub.quests.node", node.title(), stateWord(node.state())
            ));
            this.node = node;
            icon = QuestsScreen.icon(node);
            frame = Identifier.withDefaultNamespace("advancements/"
                + node.frame().name().toLowerCase(Locale.ROOT)
                + (node.state() == QuestListModel.State.DONE ? "_frame_obtained" : "_frame_unobtained"));
            // The tooltip repeats the accessible name with the quest's title and state.
            setTooltip(getMessage(), CommonComponents.EMPTY);
        }

        /// Pressing a node selects it.
        @Override
        protected void onPress(final boolean reverse) {
            select(node);
        }

        @Override
        public boolean keyPressed(final KeyInput input) {
            // A handled key moves the focus on to the panel.
            final boolean pressed = super.keyPressed(input);
            final var shown = panel;
            if (pressed && shown != null) setInitialFocus(shown);
            return pressed;
        }

        @Override
        public void setFocused(final boolean focused, final @Nullable FocusMove via) {
            super.setFocused(focused, via);
            if (focused) {
                // Focus by keys or by the initial focus selects and reveals the node, so the view
                // follows keyboard movement.
                select(node);
                reveal(node);
            }
        }

        @Override
        protected boolean isInside(final double x, final double y) {
            // Parts of a node clipped outside the graph cannot be clicked or hovered.
            return super.isInside(x, y) && inGraph(x, y); // only the part inside the graph's view
        }

        @Override
        protected void renderContents(final Canvas canvas) {
            final int x = x();
            final int y = y();
            canvas.sprite(frame, x, y, FRAME, FRAME);
            // Offsets of 5 centre a 16-pixel item in the 26-pixel frame.
            if (!icon.isEmpty()) canvas.item(icon, x + 5, y + 5);
            switch (node.state()) {
                case AVAILABLE -> {
                    canvas.outline(x - 1, y - 1, FRAME + 2, FRAME + 2, 0xFFFFC000);
                    canvas.outline(x - 2, y - 2, FRAME + 4, FRAME + 4, 0xFFFFC000);
                }
                case LOCKED -> {
                    canvas.fill(x, y, x + FRAME, y + FRAME, LOCKED_SHADE);
                    canvas.sprite(LOCK, x + 15, y + 11, 10, 14);
                }
                case DONE -> canvas.sprite(CHECK, x + 16, y + 17, 9, 8);
            }
            if (node.equals(selected)) {
                canvas.outline(x - 3, y - 3, FRAME + 6, FRAME + 6, 0xFF8A5CF2); // the node the panel shows the quest of
            } else if (isHovered()) {
                canvas.outline(x - 3, y - 3, FRAME + 6, FRAME + 6, HOVERED_RING);
            }
        }
    }

    /// Pins the quest to the tracker, or unpins it when it already is tracked; the label follows.
    private final class TrackButton extends PushButton {
        private final QuestListModel.Node node;
        private final int maxWidth;

        TrackButton(final QuestListModel.Node node, final int maxWidth) {
            super(
                0, 0,
                buttonWidth(trackLabel(node), maxWidth), PushButton.DEFAULT_HEIGHT,
                trackLabel(node)
            );
            this.node = node;
            this.maxWidth = maxWidth;
        }

        @Override
        protected void onPress(final boolean reverse) {
            // Unpinning passes null, which also switches the tracker off.
            track(isTracked(node) ? null : node.id());
            // the label changes, so the width follows it
            final Component next = trackLabel(node);
            setMessage(next);
            // Width is recomputed from the new label, still capped at the panel's text width.
            setSize(buttonWidth(next, maxWidth), height());
        }
    }
}
