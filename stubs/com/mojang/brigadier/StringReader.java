// Plain stand-in for the host library's brigadier StringReader.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringReader {
	private final String string;
	private int cursor;

	public StringReader(String string) { this.string = string; }

	public int getCursor() { return cursor; }

	public void setCursor(int cursor) { this.cursor = cursor; }

	public boolean canRead() { return cursor < string.length(); }

	public char peek() { return string.charAt(cursor); }

	public void skip() { cursor++; }

	public String getRemaining() { return string.substring(cursor); }

	/** The text up to the next space. */
	public String readUnquotedString() {
		// This takes any character up to a space. Brigadier's reader stops at the first character
		// outside letters, digits and _-.+.
		int start = cursor;
		while (canRead() && peek() != ' ') cursor++;
		return string.substring(start, cursor);
	}

	public int readInt() throws CommandSyntaxException {
		int start = cursor;
		String text = readUnquotedString();
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			cursor = start;
			throw new CommandSyntaxException("Invalid integer '" + text + "'");
		}
	}
}
