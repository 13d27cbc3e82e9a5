package telretra.editor.client;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.ToastView;

/**
 * A toast for synced state: a completed quest or a learned code snippet. The caller picks the
 * header ({@link #QUEST_KEY} or {@link #SNIPPET_KEY}), the announced title and the icon.
 */
public final class TelretraToast implements ToastView {
    // The header lang keys.
    public static final String QUEST_KEY = "ui.telretra.quest.toast";
    public static final String SNIPPET_KEY = "ui.telretra.snippet.toast";

    /** The vanilla advancement toast background. */
    private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("toast/advancement");
    /**
     * Five seconds on screen.
     */
    private static final long DISPLAY_MS = 5000L;
    // Yellow header, white text.
    private static final int HEADER_COLOR = 0xFFFFFF00;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    /** The icon's offset. */
    private static final int ICON = 8;
    /**
     * Text starts right of the 16 px icon drawn at x 8.
     */
    private static final int TEXT_X = 30;
    private static final int HEADER_Y = 7;
    private static final int TEXT_Y = 18;
    /** The width each text line is wrapped to. */
    private static final int TEXT_WIDTH = 125;

    private final Component header;
    private final Component text;
    private final ItemStack icon;

    public TelretraToast(final Component header, final Component text, final ItemStack icon) {
        this.header = header;
        this.text = text;
        this.icon = icon;
    }

    @Override
    public long displayMillis() {
        return DISPLAY_MS;
    }

    @Override
    public void render(Canvas canvas) {
        Font font = canvas.font();
        // 160×32 matches the vanilla advancement toast size.
        canvas.sprite(BACKGROUND, 0, 0, 160, 32);
        // Wrapping to at most one line keeps the header from running into the text row at y 18.
        for (FormattedCharSequence line : QuestTracker.lines(font, header, TEXT_WIDTH, 1)) {
            canvas.text(font, line, TEXT_X, HEADER_Y, HEADER_COLOR, false);
        }
        // One line only; longer titles are cut at the wrap width.
        for (FormattedCharSequence line : QuestTracker.lines(font, text, TEXT_WIDTH, 1)) {
            canvas.text(font, line, TEXT_X, TEXT_Y, TEXT_COLOR, false);
        }
        canvas.fakeItem(icon, ICON, ICON);
    }
}
