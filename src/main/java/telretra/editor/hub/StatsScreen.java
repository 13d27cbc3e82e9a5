/*
 * Builds the hub's statistics tab from a finished model: a tab bar, a heading and one wrapped,
 * focusable text row per figure in a scroll panel, and a Close button at the bottom right. The
 * whole layout is worked out in init from the screen's width and height.
 */
package telretra.editor.hub;

import telretra.compat.text.Texts;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.gui.WrappedText;
import telretra.editor.screen.TelretraStyle;

/** The hub's statistics: one line per figure of the {@link StatsModel}, and Close. */
public final class StatsScreen extends HubScreen {

    private static final int MARGIN = 8;
    private static final int BUTTON_WIDTH = 90;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROWS_Y = 28;
    private static final int GAP = 4;
    private static final int SCROLLBAR = 10;

    private final StatsModel model;

    public StatsScreen(StatsModel model, Hub hub) {
        super(Texts.translatable("ui.telretra.stats.title"), HubTab.STATS, hub);
        this.model = model;
    }

    @Override
    protected void init() {
        addTabBar();
        // The button row's top edge; the scroll area ends GAP above it.
        int bottomY = height - MARGIN - BUTTON_HEIGHT;
        var close = add(PushButton.builder(Texts.translatable("ui.telretra.hub.close"), this::closeScreen)
                .bounds(width - MARGIN - BUTTON_WIDTH, bottomY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        // Rows leave room for the scroll bar: at width 320, 320 - 16 - 10 = 294.
        int rowWidth = width - MARGIN * 2 - SCROLLBAR;
        var rows = LinearBox.vertical().spacing(GAP);
        rows.add(new WrappedText(0, 0, TelretraStyle.heading(getTitle()), font).setMaxWidth(rowWidth));
        for (var figure : model.figures()) {
            // The figure's key formats its count first, then its total.
            rows.add(new WrappedText(0, 0, Texts.translatable(figure.key(), figure.count(), figure.total()), font)
                    .setMaxWidth(rowWidth).setFocusable(true));
        }
        // The height is floored at 1, so a very short screen never gives the panel zero or
        // negative height.
        var scroll = add(new ScrollPanel(rows, Math.max(1, bottomY - GAP - ROWS_Y)));
        scroll.setMinWidth(rowWidth);
        scroll.arrange(MARGIN, ROWS_Y);
        // The frame sits 2 pixels outside the scroll area on every side, so its width and height
        // each grow by 4.
        bodyPanel(MARGIN - 2, ROWS_Y - 2, width - MARGIN * 2 + 4, bottomY - GAP - ROWS_Y + 4);
        setInitialFocus(close);
    }
}
