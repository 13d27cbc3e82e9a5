// Plain stand-in for the host's GuiGraphicsExtractor.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/**
 * One frame's draw calls. Fills, outlines, sprites, items and cursors are taken and dropped; text
 * (an item's count too) inside the current scissor is recorded at its position after the pose, so
 * the frame can be printed.
 */
public class GuiGraphicsExtractor {
	private final int width, height;
	private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
	private final Deque<int[]> scissors = new ArrayDeque<>();
	private final List<Text> texts = new ArrayList<>();

	public GuiGraphicsExtractor(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int guiWidth() { return width; }

	public int guiHeight() { return height; }

	public Matrix3x2fStack pose() { return pose; }

	/** The text drawn so far, in drawing order. */
	public List<Text> texts() { return texts; }

	/**
	 * The recorded text as lines from top to bottom; a line's pieces are joined left to right, as
	 * they are apart: touching, one character's width (one space) or more (two spaces).
	 */
	public String print() {
		Map<Integer, List<Text>> lines = new TreeMap<>();
		for (Text text : texts) lines.computeIfAbsent(text.y(), y -> new ArrayList<>()).add(text);
		StringBuilder out = new StringBuilder();
		for (List<Text> line : lines.values()) {
			line.sort(Comparator.comparingInt(Text::x));
			int end = line.getFirst().x();
			for (Text text : line) {
				int gap = text.x() - end;
				out.append(text == line.getFirst() || gap == 0 ? "" : gap > 0 && gap <= 6 ? " " : "  ").append(text.text());
				end = text.x() + text.text().length() * 6;
			}
			out.append('\n');
		}
		return out.toString();
	}

	public boolean containsPointInScissor(int x, int y) {
		Vector2f at = pose.transformPosition(x, y, new Vector2f());
		int[] box = scissors.peek();
		return box == null || at.x >= box[0] && at.y >= box[1] && at.x < box[2] && at.y < box[3];
	}

	/** Nested scissors clip to their parent. */
	public void enableScissor(int left, int top, int right, int bottom) {
		Vector2f from = pose.transformPosition(left, top, new Vector2f());
		Vector2f to = pose.transformPosition(right, bottom, new Vector2f());
		int[] box = {(int) from.x, (int) from.y, (int) to.x, (int) to.y};
		int[] outer = scissors.peek();
		if (outer != null) box = new int[] {Math.max(box[0], outer[0]), Math.max(box[1], outer[1]),
			Math.min(box[2], outer[2]), Math.min(box[3], outer[3])};
		scissors.push(box);
	}

	public void disableScissor() { scissors.pop(); }

	public void fill(int left, int top, int right, int bottom, int argb) {}

	public void outline(int x, int y, int width, int height, int argb) {}

	public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
		if (text.isEmpty() || !containsPointInScissor(x, y)) return;
		Vector2f at = pose.transformPosition(x, y, new Vector2f());
		texts.add(new Text(Math.round(at.x), Math.round(at.y), text));
	}

	public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
		text(font, text.text(), x, y, argb, shadow);
	}

	public void blitSprite(RenderPipelines pipeline, Identifier sprite, int x, int y, int width, int height) {}

	public void blit(RenderPipelines pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
					 int textureWidth, int textureHeight) {}

	public void item(ItemStack stack, int x, int y) {}

	public void fakeItem(ItemStack stack, int x, int y) {}

	public void itemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String text) {
		if (text != null) text(font, text, x + 17 - font.width(text), y + 9, -1, true);
	}

	/** Tooltips are recorded as lines below the mouse. */
	public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
		for (int i = 0; i < lines.size(); i++) text(font, lines.get(i), mouseX + 12, mouseY + 12 + i * font.lineHeight, -1, true);
	}

	public void setTooltipForNextFrame(Font font, ItemStack stack, int mouseX, int mouseY) {
		setTooltipForNextFrame(font, List.of(stack.getHoverName().getVisualOrderText()), mouseX, mouseY);
	}

	public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, ClientTooltipPositioner positioner,
									   int mouseX, int mouseY, boolean focused) {
		setTooltipForNextFrame(font, lines, mouseX, mouseY);
	}

	public void requestCursor(CursorTypes cursor) {}

	public TextRenderer textRenderer(HoveredTextEffects effects) { return new TextRenderer(); }

	public enum HoveredTextEffects { NONE }

	public final class TextRenderer {
		/** Text too wide for its box scrolls in the host; here it is recorded at the box's left. */
		public void acceptScrollingWithDefaultCenter(Component message, int left, int right, int top, int bottom) {
			text(Minecraft.getInstance().font, message.getString(), left, (top + bottom - 9) / 2, -1, true);
		}
	}

	/** Text drawn at a point of the frame. */
	public record Text(int x, int y, String text) {}
}
