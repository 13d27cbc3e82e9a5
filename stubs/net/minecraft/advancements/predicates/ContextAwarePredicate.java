// Plain stand-in for the host's ContextAwarePredicate.
package net.minecraft.advancements.predicates;

import net.minecraft.server.level.ServerPlayer;

/** A condition on the player; the stand-in's only one matches every player. */
public record ContextAwarePredicate() {
	public boolean matches(ServerPlayer player) { return true; }
}
