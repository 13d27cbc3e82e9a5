// Plain stand-in for the host library's brigadier LiteralCommandNode.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class LiteralCommandNode<S> extends CommandNode<S> {
	private final String literal;

	public LiteralCommandNode(String literal, @Nullable Command<S> command) {
		super(command);
		this.literal = literal;
	}

	public String getName() { return literal; }

	public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
		int start = reader.getCursor();
		if (!reader.readUnquotedString().equals(literal)) {
			reader.setCursor(start);
			throw new CommandSyntaxException("Expected '" + literal + "'");
		}
	}
}
