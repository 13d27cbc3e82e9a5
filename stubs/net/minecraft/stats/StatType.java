// Plain stand-in for the host's StatType.
package net.minecraft.stats;

import net.minecraft.core.Registry;

/** One kind of statistic, counted per value (an item, a custom id) of its registry. */
public final class StatType<T> {
	private final Registry<T> registry;

	public StatType(Registry<T> registry) { this.registry = registry; }

	public Registry<T> getRegistry() { return registry; }

	public Stat<T> get(T value) { return new Stat<>(this, value); }

	/** The stat, shown with {@code formatter}; the stand-in shows no stats. */
	public Stat<T> get(T value, StatFormatter formatter) { return get(value); }
}
