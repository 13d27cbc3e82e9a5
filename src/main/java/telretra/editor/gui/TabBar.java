package telretra.editor.gui;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.Narration;
import telretra.compat.text.Texts;

/**
 * A row of equally wide tabs, one selected, modelled on vanilla's tab navigation bar. A click,
 * Enter on the focused tab, Ctrl+Tab (Shift goes back) or Ctrl and a digit selects a tab; every
 * selection, also one made through {@link #select}, is reported to the listener by index.
 */
public final class TabBar extends AbstractTelretraWidget {

    public static final int HEIGHT = 24;

    /** The widest a tab grows on a full-width bar. */
    private static final int MAX_TAB_WIDTH = 130;
    private static final int TEXT_MARGIN = 4;
    private static final int UNDERLINE = 0xFFFFFFFF;

    private static final Identifier TAB = Identifier.withDefaultNamespace("widget/tab");
    private static final Identifier TAB_HIGHLIGHTED = Identifier.withDefaultNamespace("widget/tab_highlighted");
    private static final Identifier TAB_SELECTED = Identifier.withDefaultNamespace("widget/tab_selected");
    private static final Identifier TAB_SELECTED_HIGHLIGHTED =
            Identifier.withDefaultNamespace("widget/tab_selected_highlighted");

    private final List<Component> titles;
    private final IntConsumer selected;
    private int tabWidth;
    private int left;
    /** The selected tab, -1 before any selection. */
    private int current = -1;
    /** The tab the arrow keys point at while the bar has the focus. */
    private int pointed;

    /** A bar across the top of the screen; {@link #arrange} lays it out. */
    public TabBar(List<Component> titles, int width, IntConsumer selected) {
        super(0, 0, width, HEIGHT);
        this.titles = List.copyOf(titles);
        this.selected = selected;
        arrange(width);
    }

    /** A bar of tabs {@code tabWidth} wide, its left edge at {@code x}. */
    public static TabBar row(List<Component> titles, int x, int y, int tabWidth, int height, IntConsumer selected) {
        // The constructor's centred layout is overwritten by the explicit position and tab width
        // below.
        TabBar bar = new TabBar(titles, tabWidth * titles.size(), selected);
        bar.setPosition(x, y);
        bar.setSize(tabWidth * titles.size(), height);
        bar.tabWidth = tabWidth;
        bar.left = x;
        return bar;
    }

    /** Spreads the tabs over a bar as wide as the screen, centred. */
    public void arrange(int width) {
        setPosition(0, 0);
        setSize(width, HEIGHT);
        // A 400-wide bar with 3 tabs gives min(130, 133) = 130 per tab and a left edge of (400 -
        // 390) / 2 = 5.
        tabWidth = titles.isEmpty() ? 0 : Math.min(MAX_TAB_WIDTH, width / titles.size());
        left = (width - tabWidth * titles.size()) / 2;
    }

    /**
     * Selects the tab and tells the listener, whatever {@code click} says; {@code click} only
     * decides whether the click sounds.
     */
    public void select(int index, boolean click) {
        // An index out of range is ignored: no sound, no report.
        if (index < 0 || index >= titles.size()) {
            return;
        }
        if (click) {
            host().playClick();
        }
        current = index;
        pointed = index;
        selected.accept(index);
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    @Override
    public boolean keyPressed(KeyInput input) {
        // Ctrl keys work without the bar having focus, which is why ScrollPanel leaves Ctrl+Tab
        // alone.
        if (input.hasControlDown()) {
            if (input.isCycleFocus() && !titles.isEmpty()) {
                // With no selection yet, current is -1, so Ctrl+Tab picks floorMod(0, n) = 0, the
                // first tab.
                select(Math.floorMod(current + (input.hasShiftDown() ? -1 : 1), titles.size()), true);
                return true;
            }
            // GLFW numbers the keys 1 to 9 consecutively, so Ctrl+1 picks tab 0. Only the first
            // nine tabs, and only tabs that exist, are reachable.
            int digit = input.key() - GLFW.GLFW_KEY_1;
            if (digit >= 0 && digit < Math.min(9, titles.size())) {
                select(digit, true);
                return true;
            }
            return false;
        }
        if (!isFocused()) {
            return false;
        }
        if (input.isSelection()) {
            select(pointed, true);
            return true;
        }
        int step = input.isRight() ? 1 : input.isLeft() ? -1 : 0;
        // The arrows only move the pointer, without wrapping and without selecting; Enter then
        // selects.
        if (step != 0 && pointed + step >= 0 && pointed + step < titles.size()) {
            pointed += step;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(MouseInput input) {
        int index = tabAt(input.x(), input.y());
        if (!input.isLeft() || index < 0) {
            return false;
        }
        select(index, true);
        return true;
    }

    private int tabAt(double pointX, double pointY) {
        // Points above, below or left of the tabs hit none. Points past the last tab are caught
        // below.
        if (tabWidth <= 0 || pointY < y() || pointY >= bottom() || pointX < left) {
            return -1;
        }
        // With the left edge at 5 and tabs 130 wide, x = 300 gives (300 - 5) / 130 = 2.
        int index = (int) ((pointX - left) / tabWidth);
        return index < titles.size() ? index : -1;
    }

    @Override
    protected void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        int hovered = isHovered() ? tabAt(mouseX, mouseY) : -1;
        for (int i = 0; i < titles.size(); i++) {
            int tabX = left + i * tabWidth;
            boolean lit = i == hovered || isFocused() && i == pointed;
            Identifier sprite = i == current ? lit ? TAB_SELECTED_HIGHLIGHTED : TAB_SELECTED
                    : lit ? TAB_HIGHLIGHTED : TAB;
            canvas.sprite(sprite, tabX, y(), tabWidth, height());
            canvas.scrollingText(titles.get(i), tabX + TEXT_MARGIN, tabX + tabWidth - TEXT_MARGIN, y(), bottom());
            if (i == current) {
                // The underline is as wide as the title, capped at the tab's inner width, and
                // centred in the tab.
                int textWidth = Math.min(canvas.font().width(titles.get(i)), tabWidth - TEXT_MARGIN * 2);
                int lineX = tabX + (tabWidth - textWidth) / 2;
                canvas.fill(lineX, bottom() - 4, lineX + textWidth, bottom() - 3, UNDERLINE);
            }
        }
    }

    @Override
    protected void narrateWidget(Narration out) {
        // While focused, the pointed tab is narrated; otherwise the selected one. Before any
        // selection, nothing is narrated.
        int told = isFocused() ? pointed : current;
        if (told < 0 || told >= titles.size()) {
            return;
        }
        out.add(Narration.Kind.TITLE, Texts.translatable("gui.narrate.tab", titles.get(told)));
        out.add(Narration.Kind.POSITION, Texts.translatable("narrator.position.tab", told + 1, titles.size()));
        out.add(Narration.Kind.USAGE, Texts.translatable("narration.tab_navigation.usage"));
    }
}
