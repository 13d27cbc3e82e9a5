// Plain stand-in for the host library's brigadier RootCommandNode.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

import java.util.Map;

public final class RootCommandNode<S> extends CommandNode<S> {
	public RootCommandNode() { super(null); }

	public String getName() { return ""; }

	public void parse(StringReader reader, Map<String, Object> arguments) {}
}
