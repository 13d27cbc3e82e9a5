package telretra.compat.canvas;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The drawing and input calls Telretra's UI needs, behind one interface. Transforms made between push and pop apply
 * only until the matching pop.
 */
public interface Canvas {
    Font font();

    /** Canvas width in GUI units. */
    int width();

    /** Canvas height in GUI units. */
    int height();

    /** Milliseconds, for animation times. */
    long millis();

    /** Whether the player last used the keyboard. */
    boolean keyboardNavigation();

    /** Whether the point lies inside the current scissor, so hovers respect clipped ancestors. */
    boolean contains(int x, int y);

    /**
     * Edges are given as left, top, right and bottom, unlike outline, which takes a size.
     */
    void fill(int left, int top, int right, int bottom, int argb);

    /**
     * Position and size, not edges.
     */
    void outline(int x, int y, int w, int h, int argb);

    void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow);

    void text(Font font, String text, int x, int y, int argb, boolean shadow);

    /** Scrolling text clipped to the given bounds, following vanilla's default drift. */
    void scrollingText(Component message, int left, int right, int top, int bottom);

    /** A GUI sprite from the sprite atlas, drawn at the given size. */
    void sprite(Identifier sprite, int x, int y, int w, int h);

    /** A region of a plain texture, in pixels. */
    void texture(Identifier texture, int x, int y, float u, float v, int w, int h, int textureWidth, int textureHeight);

    /** An item stack. */
    void item(ItemStack stack, int x, int y);

    /** An item drawn without a holding entity. */
    void fakeItem(ItemStack stack, int x, int y);

    /** The overlay an item shows over its icon, such as the damage bar and stack size, with optional count text. */
    void itemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String text);

    void tooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY);

    /** An item's own tooltip. */
    void itemTooltip(Font font, ItemStack stack, int mouseX, int mouseY);

    /**
     * A widget tooltip, positioned relative to the widget's bounds rather than the cursor.
     */
    void widgetTooltip(Font font, List<FormattedCharSequence> lines, Bounds widget, int mouseX, int mouseY,
                       boolean hovered, boolean focused);

    /**
     * Each clip must be matched by an unclip; clips nest like push and pop.
     */
    void clip(int left, int top, int right, int bottom);

    void unclip();

    /**
     * Every push needs a pop in the same draw, or the transforms leak into later drawing.
     */
    void push();

    void pop();

    /**
     * Applies to what is drawn until the matching pop.
     */
    void translate(float dx, float dy);

    void scale(float sx, float sy);

    void cursor(Cursor cursor);

    /**
     * Cursor shapes a widget may request for the current frame.
     */
    enum Cursor {
        HAND,
        NOT_ALLOWED,
        RESIZE_VERTICAL,
        RESIZE_HORIZONTAL
    }
}
