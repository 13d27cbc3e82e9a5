// Plain stand-in for the host's ContextMap.
package net.minecraft.util.context;

/** Values a slot display resolves against; the stand-in's displays need none. */
public final class ContextMap {
	public static final ContextMap EMPTY = new ContextMap();

	private ContextMap() {}
}
