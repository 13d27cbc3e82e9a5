/*
 * Draws a card for the tracked quest in the top-left corner. draw first checks the gating
 * conditions, then asks tracked for the quest node. tracked caches the node and its icon between
 * frames, keyed on the completed-quest set, the pinned quest, the tracker-off flag and the client
 * language. draw wraps the title to one line and the body to two, sizes a background box to the
 * widest line, and paints the icon and text rows inside it.
 */
package telretra.editor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import telretra.common.net.Payloads;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.ClientHooks;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.editor.hub.QuestsScreen;
import telretra.editor.net.ClientNet;
import telretra.editor.quest.QuestListModel;

/**
 * The active-quest HUD card, anchored top-left. Renders only when the HUD is shown, no screen is open,
 * the tracker is on, the server accepts hub payloads, and there is a tracked quest. The tracked node
 * comes from {@link QuestListModel#tracked}, the same model the Quests screen uses.
 */
public final class QuestTracker {

    private static final int X = 4;
    private static final int Y = 4;
    private static final int PAD = 2;
    private static final int ICON = 16;
    /**
     * Left edge of the text column: X 4 + PAD 2 + ICON 16 ends the icon at 22, leaving a 4-pixel
     * gap.
     */
    private static final int TEXT_X = 26;
    private static final int WRAP = 160;
    private static final int LINES = 2;
    private static final int TITLE_COLOR = 0xFFFFFF55;
    private static final int TEXT_COLOR = 0xFFAAAAAA;

    /**
     * Cache keys for tracked(). keyDone starts null, so the first call always recomputes.
     */
    private @Nullable Set<String> keyDone;
    private @Nullable ContentId keyPin;
    private boolean keyOff;
    private String keyLanguage = "";
    /**
     * Cached results, replaced only when a key changes.
     */
    private QuestListModel.@Nullable Node node;
    private ItemStack icon = ItemStack.EMPTY;

    public void draw(Canvas canvas) {
        var mc = Minecraft.getInstance();
        if (ClientHooks.hudHidden(mc) || Mc.screen(mc) != null || QuestsScreen.trackerOff()
                || !ClientNet.canSend(Payloads.HubOpened.TYPE)) return;
        var tracked = tracked(mc);
        if (tracked == null) return;
        var font = Mc.font(mc);
        // Capped at WRAP. For a canvas 320 wide, 320 - 160 - 26 - 2 - 4 gives 128 pixels; at 400
        // wide the result, 208, is capped to 160.
        int wrap = Math.min(WRAP, canvas.width() - WRAP - TEXT_X - PAD - X);
        var title = lines(font, Texts.literal(tracked.title()), wrap, 1);
        var text = lines(font, Texts.literal(tracked.text()), wrap, LINES);
        int w = 0;
        for (var line : title) w = Math.max(w, font.width(line));
        for (var line : text) w = Math.max(w, font.width(line));
        int rows = title.size() + text.size();
        // At least the icon height. With one title row, two text rows and a 9-pixel line height,
        // the height is max(16, 27) + 4 = 31.
        int h = Math.max(ICON, rows * font.lineHeight) + 2 * PAD;
        // The box spans from X to PAD past the widest line, so its width follows the text rather
        // than the wrap limit.
        canvas.fill(X, Y, TEXT_X + w + PAD, Y + h, 0xE010161C);
        canvas.item(icon, X + PAD, Y + PAD);
        // Text starts one pixel below the top padding.
        int ty = Y + PAD + 1;
        for (var line : title) {
            canvas.text(font, line, TEXT_X, ty, TITLE_COLOR, true);
            ty += font.lineHeight;
        }
        for (var line : text) {
            canvas.text(font, line, TEXT_X, ty, TEXT_COLOR, true);
            ty += font.lineHeight;
        }
    }

    private QuestListModel.@Nullable Node tracked(Minecraft mc) {
        var done = ClientQuests.done();
        var pin = QuestsScreen.pinned();
        boolean off = QuestsScreen.trackerOff();
        String language = Mc.language(mc);
        // Set and language are compared with equals and the nullable pin with Objects.equals. A
        // newly built but equal completed set does not trigger a rebuild.
        if (!done.equals(keyDone) || !Objects.equals(pin, keyPin) || off != keyOff
                || !language.equals(keyLanguage)) { // recompute only when an input changed
            keyDone = done;
            keyPin = pin;
            keyOff = off;
            keyLanguage = language;
            node = QuestListModel.tracked(QuestListModel.tree(TelretraClient.quests(), done,
                    TelretraClient.render(mc)), pin, off);
            // The icon is looked up once per rebuild instead of on every frame.
            icon = node == null ? ItemStack.EMPTY : QuestsScreen.icon(node);
        }
        return node;
    }

    /** The wrapped lines, capped at max; a cut-off last line ends with an ellipsis. */
    static List<FormattedCharSequence> lines(Font font, Component text,
                                             int wrap, int max) {
        // Text that already fits within max lines is returned as split.
        var all = font.split(text, wrap);
        if (all.size() <= max) return all;
        // Splits again at a width reduced by the ellipsis width, so the appended ellipsis still
        // fits within wrap. The first max lines are copied into an ArrayList so that set below can
        // replace one of them.
        var head = new ArrayList<>(font.split(text, wrap - font.width(CommonComponents.ELLIPSIS))
                .subList(0, max));
        // For example, with max 2 and text that wraps to four lines, the result is the first two
        // narrower lines, with the ellipsis appended to the second.
        head.set(max - 1, FormattedCharSequence.composite(head.get(max - 1),
                CommonComponents.ELLIPSIS.getVisualOrderText()));
        return head;
    }
}
