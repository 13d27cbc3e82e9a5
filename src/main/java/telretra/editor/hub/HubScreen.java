package telretra.editor.hub;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Bounds;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.TelretraScreen;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.editor.gui.TabBar;
import telretra.editor.screen.TelretraStyle;

/**
 * Base of the hub screens: tab memory, key handling, and the shared tab strip.
 */
public abstract class HubScreen extends TelretraScreen {
    /**
     * Shared by every hub screen and kept across openings, so reopening the hub can return to the
     * mode shown last; cleared only by forget.
     */
    private static @Nullable HubTab last;

    private final HubTab tab;
    private final Hub hub;
    private @Nullable TabBar bar;
    private @Nullable Bounds body;

    protected HubScreen(final Component title, final HubTab tab, final Hub hub) {
        super(title);
        this.tab = tab;
        this.hub = hub;
    }

    protected final void addTabBar() {
        // The body panel is set again by the subclass after this call, so a stale rectangle from
        // the old size is never drawn.
        body = null; // re-adding (e.g. after a resize) clears the body panel
        final List<Component> titles = new ArrayList<>();
        for (final var shown : hub.tabs()) titles.add(Texts.translatable(shown.titleKey()));
        // The bar spans the full screen width and reports clicks by index into hub.tabs().
        bar = add(new TabBar(titles, width, this::onSelected));
        selectOwn(bar);
        bar.arrange(width);
        // Opening or re-initialising a screen records its own tab, even when it is not among
        // hub.tabs().
        remember(tab);
    }

    protected final Hub hub() {
        return hub;
    }

    protected final void bodyPanel(final int x, final int y, final int w, final int h) {
        body = new Bounds(x, y, w, h);
    }

    @Override protected void draw(final Canvas canvas, final int mouseX, final int mouseY, final float partialTick) {
        final var panel = body;
        if (panel != null) TelretraStyle.panel(canvas, panel.x(), panel.y(), panel.width(), panel.height());
        super.draw(canvas, mouseX, mouseY, partialTick);
    }

    private static void remember(final HubTab shown) {
        last = shown;
    }

    private void selectOwn(final TabBar tabs) {
        // indexOf is -1 when this screen's tab is not offered by the hub; the bar is then left
        // without a selection.
        final int own = hub.tabs().indexOf(tab);
        if (own >= 0) tabs.select(own, false);
    }

    /// A tab was clicked: switch the hub to that mode, and keep the bar on this screen's own tab while it stays open.
    private void onSelected(final int selected) {
        final var tabs = bar;
        if (tabs == null) return;
        final var chosen = hub.tabs().get(selected);
        // Clicking the tab already shown does nothing, so the screen is not rebuilt.
        if (chosen == tab) return;
        hub.open().accept(chosen);
        // If opening the other mode left this screen showing, the bar is put back on this screen's
        // own tab instead of the clicked one.
        if (Objects.equals(Mc.screen(minecraft), this)) selectOwn(tabs);
    }

    @Override
    protected boolean keyPressed(final KeyInput input) {
        if (hub.openKey().test(input)) {
            // Calls the base close directly, bypassing any subclass override of onClose.
            super.onClose(); // close, not switch: the key is a toggle, not a tab shortcut
            return true;
        }
        // A tab shortcut counts only for tabs this hub offers; the key is consumed even when it
        // names the current tab.
        final var other = hub.tabKey().apply(input).filter(hub.tabs()::contains);
        if (other.isPresent()) {
            if (other.get() != tab) hub.open().accept(other.get());
            return true;
        }
        final var tabs = bar;
        // Without a bar yet, unhandled keys report false.
        return tabs != null && tabs.keyPressed(input);
    }

    /// The mode that was open last; {@code null} if none is remembered.
    public static @Nullable HubTab last() {
        return last;
    }

    /// Forgets the remembered mode and the quests screen's kept view.
    public static void forget() {
        // Clearing here also resets the quest view, pin and tracker switch, since they belong to
        // the same remembered session.
        last = null;
        QuestsScreen.forgetView();
    }
}
