// Plain stand-in for the host library's brigadier IntegerArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
	private IntegerArgumentType() {}

	/**
	 * This has no bounds; brigadier also offers integer(min, max).
	 */
	public static IntegerArgumentType integer() { return new IntegerArgumentType(); }

	public static int getInteger(CommandContext<?> context, String name) {
		return context.getArgument(name, Integer.class);
	}

	public Integer parse(StringReader reader) throws CommandSyntaxException { return reader.readInt(); }
}
