// Plain stand-in for the host's SimpleCriterionTrigger.
package net.minecraft.advancements.triggers;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.advancements.predicates.ContextAwarePredicate;
import net.minecraft.server.level.ServerPlayer;

/** A trigger whose criteria are granted when fired with conditions they match; the stand-in has no advancements to grant. */
public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
	protected void trigger(ServerPlayer player, Predicate<T> test) {}

	public interface SimpleInstance {
		Optional<ContextAwarePredicate> player();
	}
}
