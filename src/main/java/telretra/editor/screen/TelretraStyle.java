package telretra.editor.screen;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import telretra.compat.canvas.Canvas;
import telretra.compat.text.Texts;

/** The look the hub, codex and report screens share: their headings and framed panels. */
public final class TelretraStyle {

    /**
     * The fill's alpha byte is below 0xFF, which makes the panel translucent. The border's is
     * 0xFF, which makes it opaque.
     */
    private static final int PANEL_FILL = 0xC0101018;
    private static final int PANEL_BORDER = 0xFF505064;

    private TelretraStyle() {
    }

    /** A heading line; text appended to it takes the heading's colour unless it sets its own. */
    public static MutableComponent heading(Component text) {
        // The style is set on the empty wrapper, not on the text, so text that carries its own
        // colour keeps it.
        return Texts.empty().append(text).withStyle(ChatFormatting.GOLD);
    }

    /** A dark translucent panel with a one-unit border. */
    public static void panel(Canvas canvas, int x, int y, int w, int h) {
        // The fill is drawn before the outline so the border lies over its edge.
        canvas.fill(x, y, x + w, y + h, PANEL_FILL);
        canvas.outline(x, y, w, h, PANEL_BORDER);
    }
}
