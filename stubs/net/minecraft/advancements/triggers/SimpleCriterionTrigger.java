// Plain stand-in for the host's SimpleCriterionTrigger.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.JsonOps;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.advancements.predicates.ContextAwarePredicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;

/** A trigger whose criteria are granted when fired with conditions they match. */
public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
	/** Grants the player's criteria of this trigger whose conditions, read with its codec, pass the test. */
	protected void trigger(ServerPlayer player, Predicate<T> test) {
		// The player condition is never checked, unlike the host's.
		player.getAdvancements().award(BuiltInRegistries.TRIGGER_TYPES.getKey(this),
			conditions -> test.test(codec().parse(JsonOps.INSTANCE, conditions).getOrThrow()));
	}

	public interface SimpleInstance {
		Optional<ContextAwarePredicate> player();
	}
}
