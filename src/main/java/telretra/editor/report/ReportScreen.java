package telretra.editor.report;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import telretra.compat.canvas.TelretraScreen;
import telretra.compat.text.Texts;
import telretra.editor.gui.Label;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollText;
import telretra.editor.model.Announcer;
import telretra.editor.screen.TelretraStyle;

/**
 * The objective report shown after a mission: a heading and one line per
 * objective, colored by emphasis, with Retry, Hint and Proceed buttons.
 *
 * <p>A source may declare a reference, shown on request in place of the report
 * lines, and {@link ReportActions#codex()} may offer a codex entry. Both buttons
 * share a row above the bottom buttons; a report with neither keeps that space for
 * the text.</p>
 */
public final class ReportScreen extends TelretraScreen {

    private static final int MARGIN = 8;
    private static final int BUTTON_WIDTH = 110;
    private static final int WIDE_WIDTH = 164;
    private static final int BUTTON_HEIGHT = 20;
    private static final int TEXT_Y = 22;
    private static final int SCROLLBAR = 6;
    private static final int GAP = 4;

    private final ReportModel model;
    private final ReportActions actions;
    private boolean showingReference;
    private final Announcer<Component> announcer = new Announcer<>();
    /**
     * Stays set through rebuilds, which call init() again, so the narration is queued only once
     * per screen instance.
     */
    private boolean narrated;

    public ReportScreen(ReportModel model, ReportActions actions) {
        super(Texts.translatable("ui.telretra.report.title"));
        this.model = model;
        this.actions = actions;
    }

    @Override
    protected void init() {
        if (!narrated) {
            narrated = true;
            // The whole report in one narration, once; a rebuild does not repeat it.
            announcer.say(Announcer.Priority.INFO, Texts.translatable("ui.telretra.report.narration",
                    model.narration((key, args) -> Texts.translatable(key, args.toArray()).getString())));
        }
        // Centered title, clipped to the screen width.
        var title = getTitle();
        int titleWidth = Math.min(font.width(title), width - MARGIN * 2);
        add(new Label((width - titleWidth) / 2, MARGIN, titleWidth, font.lineHeight, title, font));

        int bottomY = height - MARGIN - BUTTON_HEIGHT;
        // The reference toggle and the codex button share one row above the bottom
        // buttons; a report with neither gives the row to the text.
        int row = bottomY - BUTTON_HEIGHT - GAP;
        var codexAction = actions.codex();
        // The middle row exists when there is a codex action, a reference, or both; otherwise the
        // text reaches down to the bottom buttons.
        boolean hasRow = codexAction != null || !model.referenceSource().isEmpty();
        var body = Texts.<MutableComponent>empty()
                .append(TelretraStyle.heading(Texts.translatable(model.headingKey(), model.headingArgs().toArray())));
        if (showingReference) {
            // The reference is inserted as literal text and is not translated.
            body.append("\n").append(Texts.literal(model.referenceSource()));
        } else {
            for (var line : model.lines()) body.append("\n").append(styled(line));
        }
        int textBottom = hasRow ? row - GAP : bottomY - GAP;
        add(new ScrollText(MARGIN, TEXT_Y, width - MARGIN * 2 - SCROLLBAR,
                Math.max(1, textBottom - TEXT_Y), body, font));

        // Two wide buttons plus one GAP fit between the margins; a 300 wide screen gives 140 each.
        int wide = Math.min(WIDE_WIDTH, (width - MARGIN * 2 - GAP) / 2);
        // Three bottom buttons, each capped at BUTTON_WIDTH; Proceed is aligned to the right edge,
        // so when slots are narrow, Hint and Proceed leave a space between them.
        int slot = Math.min(BUTTON_WIDTH, (width - MARGIN * 2 - GAP * 2) / 3);
        int left = MARGIN;
        if (codexAction != null) {
            button("ui.telretra.report.codex", left, row, wide, () -> act(codexAction));
            // Moves the reference toggle to the right of the codex button, or leaves it at the
            // margin when there is no codex button.
            left += wide + GAP;
        }
        if (!model.referenceSource().isEmpty()) {
            // Swaps the body between the report lines and the reference source.
            button(showingReference ? "ui.telretra.report.hide_reference"
                            : "ui.telretra.report.show_reference",
                    left, row, wide, () -> { showingReference = !showingReference; rebuild(); });
        }

        var retry = button("ui.telretra.report.retry", MARGIN, bottomY, slot,
                () -> act(actions.retry()));
        var hint = button("ui.telretra.report.hint", MARGIN + slot + GAP, bottomY, slot,
                () -> act(actions.hint()));
        hint.setActive(model.hintAvailable());
        button("ui.telretra.report.proceed", width - MARGIN - slot, bottomY, slot,
                () -> act(actions.proceed()));
        setInitialFocus(retry);
    }

    @Override
    public void tick() {
        // The narration is delivered on a tick, not inside init().
        announcer.take().ifPresent(this::narrate);
    }

    private PushButton button(String key, int x, int y, int slot, Runnable press) {
        return add(PushButton.builder(Texts.translatable(key), press)
                .bounds(x, y, slot, BUTTON_HEIGHT).build());
    }

    private void act(Runnable action) {
        // The screen closes before the action runs, so an action that opens another screen is not
        // replaced by this close.
        onClose();
        action.run();
    }

    private static MutableComponent styled(ReportModel.Line line) {
        var text = Texts.translatable(line.key(), line.args().toArray());
        return switch (line.emphasis()) {
            case NORMAL -> text;
            case EARNED -> text.withStyle(ChatFormatting.GREEN);
            case MISSED -> text.withStyle(ChatFormatting.GRAY);
        };
    }
}
