// Plain stand-in for the host library's brigadier CommandSyntaxException.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	/**
	 * This carries a message only; brigadier's also carries the input and cursor.
	 */
	public CommandSyntaxException(String message) { super(message); }
}
