// Plain stand-in for the host's Pack.
package net.minecraft.server.packs.repository;

public final class Pack {
	private Pack() {}

	/** Where a pack goes in the list. */
	public enum Position { TOP, BOTTOM }
}
