// Plain stand-in for the host library's brigadier ArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
	/**
	 * This has no suggestions or examples, which brigadier's ArgumentType offers.
	 */
	T parse(StringReader reader) throws CommandSyntaxException;
}
