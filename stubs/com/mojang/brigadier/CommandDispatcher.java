// Plain stand-in for the host library's brigadier CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.*;

import java.util.*;

/** A command tree that parses lines (without the leading slash) and runs their commands. */
public final class CommandDispatcher<S> {
	private final RootCommandNode<S> root = new RootCommandNode<>();

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}

	public RootCommandNode<S> getRoot() { return root; }

	public ParseResults<S> parse(String input, S source) {
		Map<String, Object> arguments = new LinkedHashMap<>();
		Command<S> command = null;
		CommandSyntaxException error = null;
		try {
			command = walk(root, new StringReader(input), arguments);
		} catch (CommandSyntaxException e) {
			error = e;
		}
		return new ParseResults<>(command, new CommandContext<>(source, input, arguments), error);
	}

	public int execute(ParseResults<S> parse) throws CommandSyntaxException {
		if (parse.error() != null) throw parse.error();
		return parse.command().run(parse.context());
	}

	public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

	/** The command at the end of the first path through {@code node}'s children that reads the whole line. */
	private Command<S> walk(CommandNode<S> node, StringReader reader, Map<String, Object> arguments)
			throws CommandSyntaxException {
		if (!reader.canRead()) {
			if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
			return node.getCommand();
		}
		CommandSyntaxException failure = new CommandSyntaxException("Unknown or incomplete command");
		// Literals are tried before arguments, so a fixed word wins over an argument that would take it.
		for (CommandNode<S> child : node.getChildren().stream()
				.sorted(Comparator.comparing(c -> !(c instanceof LiteralCommandNode))).toList()) {
			int start = reader.getCursor();
			Map<String, Object> parsed = new LinkedHashMap<>(arguments);
			try {
				child.parse(reader, parsed);
				if (reader.canRead()) {
					if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace");
					reader.skip();
				}
				Command<S> found = walk(child, reader, parsed);
				arguments.putAll(parsed);
				return found;
			} catch (CommandSyntaxException e) {
				// A failed child rewinds and the next is tried. So, unlike brigadier, a literal
				// whose word matches but whose rest fails still falls back to the arguments.
				failure = e;
				reader.setCursor(start);
			}
		}
		throw failure;
	}
}
