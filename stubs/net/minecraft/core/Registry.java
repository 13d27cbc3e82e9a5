// Plain stand-in for the host's Registry.
package net.minecraft.core;

import java.util.*;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

/** Values by id, in registration order. */
public final class Registry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final Map<Identifier, T> byId = new LinkedHashMap<>();
	private final Map<T, Identifier> ids = new IdentityHashMap<>();
	private final List<T> byIndex = new ArrayList<>();

	public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

	public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
		// Nothing is ever frozen here, so registering stays open the whole run; the game's
		// registries refuse new entries once frozen.
		if (registry.byId.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate id " + id);
		registry.ids.put(value, id);
		registry.byIndex.add(value);
		return value;
	}

	public @Nullable Identifier getKey(T value) { return ids.get(value); }

	public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)); }

	public int getId(T value) { return byIndex.indexOf(value); }
}
