// Plain stand-in for the host's ServerStatsCounter.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public final class ServerStatsCounter {
	private final Map<Stat<?>, Integer> values = new HashMap<>();

	public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }

	public void increment(Stat<?> stat, int amount) { values.merge(stat, amount, Integer::sum); }
}
