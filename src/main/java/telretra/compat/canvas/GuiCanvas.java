/*
 * Implements each Canvas call by forwarding to the wrapped GuiGraphicsExtractor, or to the client
 * singleton for the font and the last input type. clip and unclip map to the extractor's scissor
 * enable and disable, and push and pop map to its pose matrix stack. Those calls therefore pair up
 * the same way the underlying stacks do.
 */
package telretra.compat.canvas;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.tooltip.BelowOrAboveWidgetTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.MenuTooltipPositioner;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The Canvas backed by a live GuiGraphicsExtractor. */
public final class GuiCanvas implements Canvas {
    private final GuiGraphicsExtractor graphics;
    private final Minecraft minecraft;

    public GuiCanvas(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
        // Fetched once at construction; font() and keyboardNavigation() read through this
        // reference.
        this.minecraft = Minecraft.getInstance();
    }

    @Override
    public Font font() {
        return minecraft.font;
    }

    @Override
    public int width() {
        return graphics.guiWidth();
    }

    @Override
    public int height() {
        return graphics.guiHeight();
    }

    @Override
    public long millis() {
        return Util.getMillis();
    }

    @Override
    public boolean keyboardNavigation() {
        return minecraft.getLastInputType().isKeyboard();
    }

    @Override
    public boolean contains(int x, int y) {
        // Asks the extractor whether the point falls inside the current scissor area, so a point
        // cut off by an enclosing clip reports false even if it lies within a widget.
        return graphics.containsPointInScissor(x, y);
    }

    @Override
    public void fill(int left, int top, int right, int bottom, int argb) {
        graphics.fill(left, top, right, bottom, argb);
    }

    @Override
    public void outline(int x, int y, int w, int h, int argb) {
        graphics.outline(x, y, w, h, argb);
    }

    @Override
    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        graphics.text(font, text, x, y, argb, shadow);
    }

    @Override
    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        graphics.text(font, text, x, y, argb, shadow);
    }

    @Override
    public void scrollingText(Component message, int left, int right, int top, int bottom) {
        // NONE turns off hover text effects for the scrolled message, which is confined to the
        // left to right span given.
        graphics.textRenderer(GuiGraphicsExtractor.HoveredTextEffects.NONE)
            .acceptScrollingWithDefaultCenter(message, left, right, top, bottom);
    }

    @Override
    public void sprite(Identifier sprite, int x, int y, int w, int h) {
        // The GUI_TEXTURED pipeline is used for both sprite and plain-texture draws.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, w, h);
    }

    @Override
    public void texture(Identifier texture, int x, int y, float u, float v, int w, int h, int textureWidth, int textureHeight) {
        // u and v give the top-left pixel of the region within a texture of textureWidth by
        // textureHeight pixels; the region drawn is w by h.
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, w, h, textureWidth, textureHeight);
    }

    @Override
    public void item(ItemStack stack, int x, int y) {
        graphics.item(stack, x, y);
    }

    @Override
    public void fakeItem(ItemStack stack, int x, int y) {
        graphics.fakeItem(stack, x, y);
    }

    @Override
    public void itemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String text) {
        graphics.itemDecorations(font, stack, x, y, text);
    }

    @Override
    public void tooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        // The tooltip is registered for the next frame rather than drawn at once.
        graphics.setTooltipForNextFrame(font, lines, mouseX, mouseY);
    }

    @Override
    public void itemTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
    }

    @Override
    public void widgetTooltip(Font font, List<FormattedCharSequence> lines, Bounds widget, int mouseX, int mouseY,
                              boolean hovered, boolean focused) {
        // Bounds is converted to the vanilla rectangle type the positioners take.
        ScreenRectangle rectangle = new ScreenRectangle(widget.x(), widget.y(), widget.width(), widget.height());
        // A hovered widget uses MenuTooltipPositioner; an unhovered one, for example one that is
        // only focused, uses BelowOrAboveWidgetTooltipPositioner. Both are given the widget's
        // rectangle, and focused is passed through to the extractor.
        graphics.setTooltipForNextFrame(font, lines,
            hovered
                ? new MenuTooltipPositioner(rectangle)
                : new BelowOrAboveWidgetTooltipPositioner(rectangle),
            mouseX, mouseY, focused);
    }

    @Override
    public void clip(int left, int top, int right, int bottom) {
        // Scissor regions take left, top, right and bottom edges, not a width and height; each
        // clip is matched by an unclip.
        graphics.enableScissor(left, top, right, bottom);
    }

    @Override
    public void unclip() {
        graphics.disableScissor();
    }

    @Override
    public void push() {
        graphics.pose().pushMatrix();
    }

    @Override
    public void pop() {
        graphics.pose().popMatrix();
    }

    @Override
    public void translate(float dx, float dy) {
        graphics.pose().translate(dx, dy);
    }

    @Override
    public void scale(float sx, float sy) {
        graphics.pose().scale(sx, sy);
    }

    @Override
    public void cursor(Cursor cursor) {
        // The switch covers all four Cursor constants with no default, so adding a constant makes
        // this fail to compile until it is mapped.
        graphics.requestCursor(switch (cursor) {
            case HAND -> CursorTypes.POINTING_HAND;
            case NOT_ALLOWED -> CursorTypes.NOT_ALLOWED;
            case RESIZE_VERTICAL -> CursorTypes.RESIZE_NS;
            case RESIZE_HORIZONTAL -> CursorTypes.RESIZE_EW;
        });
    }
}
