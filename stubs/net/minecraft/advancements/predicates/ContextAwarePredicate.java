// Plain stand-in for the host's ContextAwarePredicate.
package net.minecraft.advancements.predicates;

/** A condition on the player. */
public record ContextAwarePredicate() {}
