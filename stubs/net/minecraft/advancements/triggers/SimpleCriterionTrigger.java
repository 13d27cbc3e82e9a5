// Plain stand-in for the host's SimpleCriterionTrigger.
package net.minecraft.advancements.triggers;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.advancements.predicates.ContextAwarePredicate;
import net.minecraft.server.level.ServerPlayer;

/** A trigger whose criteria are granted when fired with conditions they match. */
public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
	private final Map<UUID, List<Listener<T>>> listeners = new ConcurrentHashMap<>();

	/** Calls {@code grant} whenever this trigger fires for the player with conditions {@code instance} matches. */
	public void addPlayerListener(UUID player, T instance, Runnable grant) {
		listeners.computeIfAbsent(player, key -> new CopyOnWriteArrayList<>()).add(new Listener<>(instance, grant));
	}

	protected void trigger(ServerPlayer player, Predicate<T> test) {
		for (Listener<T> listener : listeners.getOrDefault(player.getUUID(), List.of())) {
			T instance = listener.instance();
			if (instance.player().map(p -> p.matches(player)).orElse(true) && test.test(instance)) listener.grant().run();
		}
	}

	private record Listener<T>(T instance, Runnable grant) {}

	public interface SimpleInstance {
		Optional<ContextAwarePredicate> player();
	}
}
