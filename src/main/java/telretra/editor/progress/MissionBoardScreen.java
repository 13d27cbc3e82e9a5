package telretra.editor.progress;

import java.util.function.Consumer;

import telretra.common.progression.BoardData;
import telretra.compat.text.Texts;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;

/**
 * The player-board mission list: a {@link ScrollPanel} of the chapters, each with a
 * heading and a {@link PushButton} per mission row. Choosing an available mission
 * passes its id to {@code start} and closes the screen. Reached through the hub's
 * Story tab ({@link HubScreen}).
 *
 * <p>Row colors follow the row state: available rows read plain, completed rows
 * green, locked rows gray. The next mission's row is colored yellow and gets a
 * {@code ui.telretra.board.narration.next} narration suffix, never a parenthetical in
 * the visible title; it also takes the initial focus.</p>
 */
public final class MissionBoardScreen extends HubScreen {

    private static final int MARGIN = 8;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_WIDTH = 90;
    private static final int ROWS_Y = 28;
    private static final int GAP = 4;
    private static final int SCROLLBAR = 10;

    private final MissionBoardModel model;
    private final Consumer<String> start;

    public MissionBoardScreen(MissionBoardModel model, Consumer<String> start, Hub hub) {
        super(Texts.translatable("ui.telretra.board.title"), HubTab.STORY, hub);
        this.model = model;
        this.start = start;
    }

    @Override
    protected void init() {
        addTabBar();
        // Top of the Close button; the scroll panel and body panel both end GAP above it.
        int bottomY = height - MARGIN - BUTTON_HEIGHT;
        var close = add(PushButton.builder(
                        Texts.translatable("ui.telretra.board.close"), this::closeScreen)
                .bounds(width - MARGIN - BUTTON_WIDTH, bottomY, BUTTON_WIDTH, BUTTON_HEIGHT).build());

        // Rows stop short of the scrollbar strip on the right.
        int rowWidth = width - MARGIN * 2 - SCROLLBAR;
        var list = telretra.editor.gui.LinearBox.vertical().spacing(GAP);
        // Stays null when no row matches the highlighted id, which sends the initial focus to
        // Close.
        PushButton upNext = null;
        for (var chapter : model.chapters()) {
            list.add(new telretra.editor.gui.Label(0, 0,
                    telretra.editor.screen.TelretraStyle.heading(Texts.translatable(
                            chapter.headingKey(), chapter.headingArgs().toArray())), font), GAP);
            for (var row : chapter.rows()) {
                var button = list.add(rowButton(row, rowWidth));
                // Several rows with the highlighted id leave the last one as the focus target.
                if (model.highlighted().filter(row.id()::equals).isPresent()) upNext = button;
            }
        }
        if (model.endOfContent()) {
            list.add(new telretra.editor.gui.WrappedText(0, 0,
                    Texts.translatable("ui.telretra.board.end_of_content"), font).setMaxWidth(rowWidth));
        }
        // Clamped to at least 1 so a very short window still yields a valid panel height.
        var scroll = add(new ScrollPanel(list, Math.max(1, bottomY - GAP - ROWS_Y)));
        scroll.arrange(MARGIN, ROWS_Y);
        // The frame extends 2 pixels beyond the scroll area on every side; for example, a 300 wide
        // screen gives a frame 288 wide at x 6.
        bodyPanel(MARGIN - 2, ROWS_Y - 2, width - MARGIN * 2 + 4,
                bottomY - GAP - ROWS_Y + 4);
        if (upNext != null) {
            // The panel is asked to focus the next mission's row, so the initial focus goes to the
            // panel, not to the button directly.
            scroll.preferFocus(upNext);
            setInitialFocus(scroll);
        } else {
            setInitialFocus(close);
        }
    }

    private PushButton rowButton(BoardData.Row row, int rowWidth) {
        // Same test as in init(), so the colored row and the focused row are always the same one.
        boolean highlighted = model.highlighted().filter(row.id()::equals).isPresent();
        var suffix = Texts.<net.minecraft.network.chat.MutableComponent>translatable(
                MissionBoardModel.narrationKey(row.state()));
        if (highlighted) {
            // The next mission is marked by a narration suffix and coloring, never
            // a parenthetical in the visible title.
            suffix = suffix.append(net.minecraft.network.chat.CommonComponents.NARRATION_SEPARATOR)
                    .append(Texts.translatable("ui.telretra.board.narration.next"));
        }
        // Captured when the button is built; a state change shows only once the screen is built
        // again.
        boolean open = row.state() == BoardData.State.AVAILABLE;
        return PushButton.builder(styled(row, highlighted), () -> {
                    // Locked and completed rows still take presses but do nothing.
                    if (open) {
                        start.accept(row.id());
                        onClose();
                    }
                })
                .bounds(0, 0, rowWidth, BUTTON_HEIGHT)
                .narrationSuffix(suffix)
                .tooltip(open ? Texts.translatable("ui.telretra.board.start") : null)
                .build();
    }

    /** Title, then stars earned / total; colored by row state, yellow for the
     *  next mission. */
    private static net.minecraft.network.chat.MutableComponent styled(
            BoardData.Row row, boolean highlighted) {
        var text = Texts.literal(row.title())
                .append(Texts.literal(" "))
                .append(Texts.translatable("ui.telretra.board.stars",
                        row.starsEarned(), row.starsTotal()));
        // Yellow takes precedence over the state color, so a highlighted completed row is not
        // shown green.
        if (highlighted) return text.withStyle(net.minecraft.ChatFormatting.YELLOW);
        return switch (row.state()) {
            case LOCKED -> text.withStyle(net.minecraft.ChatFormatting.GRAY);
            case AVAILABLE -> text;
            case COMPLETED -> text.withStyle(net.minecraft.ChatFormatting.GREEN);
        };
    }
}
