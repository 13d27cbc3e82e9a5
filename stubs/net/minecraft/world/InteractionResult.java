// Plain stand-in for the host's InteractionResult.
package net.minecraft.world;

/** How an interaction ended; PASS lets the next handler try. */
public enum InteractionResult {
	SUCCESS, CONSUME, FAIL, PASS,
	/** A block had no use for the held item: try the use with an empty hand. */
	TRY_WITH_EMPTY_HAND;

	public boolean consumesAction() { return this == SUCCESS || this == CONSUME; }
}
