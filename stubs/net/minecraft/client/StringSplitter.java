// Plain stand-in for the host's StringSplitter.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
	/**
	 * Lines break at line feeds and at the last space that fits {@code width}; a word wider than a
	 * line is cut.
	 */
	public List<FormattedText> splitLines(FormattedText text, int width, Style style) {
		int room = Math.max(1, width / Font.CHAR_WIDTH);
		List<FormattedText> lines = new ArrayList<>();
		for (String rest : text.getString().split("\n", -1)) {
			while (rest.length() > room) {
				int cut = rest.lastIndexOf(' ', room);
				if (cut <= 0) cut = room;
				lines.add(FormattedText.of(rest.substring(0, cut)));
				rest = rest.substring(cut).stripLeading();
			}
			lines.add(FormattedText.of(rest));
		}
		return lines;
	}
}
