// Plain stand-in for the host library's brigadier ParseResults.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import org.jspecify.annotations.Nullable;

/** A parsed line: the command to run with its context, or why the line did not parse. */
public record ParseResults<S>(@Nullable Command<S> command, CommandContext<S> context,
							  @Nullable CommandSyntaxException error) {}
