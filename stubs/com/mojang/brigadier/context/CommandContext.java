// Plain stand-in for the host library's brigadier CommandContext.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source and the parsed arguments of one command run. */
public record CommandContext<S>(S source, String input, Map<String, Object> arguments) {
	public S getSource() { return source; }

	public <V> V getArgument(String name, Class<V> type) {
		Object value = arguments.get(name);
		if (value == null) throw new IllegalArgumentException("No such argument '" + name + "'");
		// A wrong type throws ClassCastException here; brigadier's throws
		// IllegalArgumentException.
		return type.cast(value);
	}
}
