// Plain stand-in for the host library's brigadier CommandNode.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.*;

import org.jspecify.annotations.Nullable;

/** One word of a command tree: what it matches, what runs when the line ends here, what may follow. */
public abstract class CommandNode<S> {
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
	private @Nullable Command<S> command;

	protected CommandNode(@Nullable Command<S> command) { this.command = command; }

	public abstract String getName();

	/** Reads this node's word from {@code reader}, putting an argument's value into {@code arguments}. */
	public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

	public @Nullable Command<S> getCommand() { return command; }

	public Collection<CommandNode<S>> getChildren() { return children.values(); }

	/** Adds {@code node}, merging it into a child of the same name. */
	public void addChild(CommandNode<S> node) {
		// A root node is not refused here; brigadier throws.
		CommandNode<S> existing = children.get(node.getName());
		if (existing == null) {
			children.put(node.getName(), node);
			return;
		}
		if (node.command != null) existing.command = node.command;
		node.getChildren().forEach(existing::addChild);
	}
}
