// Plain stand-in for the host library's brigadier StringArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
	private final boolean greedy;

	private StringArgumentType(boolean greedy) { this.greedy = greedy; }

	/** One word, up to the next space. */
	public static StringArgumentType word() { return new StringArgumentType(false); }

	/** The rest of the line, spaces included. */
	public static StringArgumentType greedyString() { return new StringArgumentType(true); }

	public static String getString(CommandContext<?> context, String name) {
		return context.getArgument(name, String.class);
	}

	public String parse(StringReader reader) {
		// This has no quoted-string type, unlike brigadier's string().
		if (!greedy) return reader.readUnquotedString();
		String rest = reader.getRemaining();
		reader.setCursor(reader.getCursor() + rest.length());
		return rest;
	}
}
