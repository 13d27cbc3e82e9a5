// Plain stand-in for the host's StatType.
package net.minecraft.stats;

/** One kind of statistic, counted per value (an item, a custom id). */
public final class StatType<T> {
	public Stat<T> get(T value) { return new Stat<>(this, value); }

	/** The stat, shown with {@code formatter}; the stand-in shows no stats. */
	public Stat<T> get(T value, StatFormatter formatter) { return get(value); }
}
