// Plain stand-in for the host's Font.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Fixed metrics: every character is {@value #CHAR_WIDTH} units wide and a line is 9 high. */
public class Font {
	public static final int CHAR_WIDTH = 6;
	public final int lineHeight = 9;
	private final StringSplitter splitter = new StringSplitter();

	public int width(String text) { return text.length() * CHAR_WIDTH; }

	public int width(FormattedText text) { return width(text.getString()); }

	public int width(FormattedCharSequence text) { return width(text.text()); }

	/** The longest start of {@code text} that fits {@code width}. */
	public String plainSubstrByWidth(String text, int width) {
		return text.substring(0, Math.clamp(width / CHAR_WIDTH, 0, text.length()));
	}

	public FormattedText substrByWidth(FormattedText text, int width) {
		return FormattedText.of(plainSubstrByWidth(text.getString(), width));
	}

	/** {@code text} wrapped at spaces into lines no wider than {@code width}. */
	public List<FormattedCharSequence> split(FormattedText text, int width) {
		// Styles are dropped here; the host keeps each piece's style.
		return splitter.splitLines(text, width, Style.EMPTY).stream()
			.map(line -> FormattedCharSequence.forward(line.getString())).toList();
	}

	public StringSplitter getSplitter() { return splitter; }
}
