// Plain stand-in for the host's ServerStatsCounter.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class ServerStatsCounter {
	private final Map<Stat<?>, Integer> values = new HashMap<>();

	public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }

	public void increment(Stat<?> stat, int amount) { values.merge(stat, amount, Integer::sum); }

	/** The custom stats by id, as the player's data keeps them. */
	public Map<String, Integer> custom() {
		Map<String, Integer> custom = new HashMap<>();
		values.forEach((stat, value) -> {
			if (stat.value() instanceof Identifier id && stat.type() == Stats.CUSTOM) custom.put(id.toString(), value);
		});
		return custom;
	}
}
