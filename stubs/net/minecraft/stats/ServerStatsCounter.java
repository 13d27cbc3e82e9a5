// Plain stand-in for the host's ServerStatsCounter.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ServerStatsCounter {
	private final Map<Stat<?>, Integer> values = new HashMap<>();

	public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }

	public void increment(Stat<?> stat, int amount) { values.merge(stat, amount, Integer::sum); }

	/** Every stat's value by the ids of its type and of its value, as the player's data keeps them. */
	public Map<String, Map<String, Integer>> save() {
		// The game keeps stats in their own file, not in the player's data.
		Map<String, Map<String, Integer>> saved = new HashMap<>();
		values.forEach((stat, value) -> saved.computeIfAbsent(BuiltInRegistries.STAT_TYPE.getKey(stat.type()).toString(),
			type -> new HashMap<>()).put(id(stat), value));
		return saved;
	}

	/** Reads back what {@link #save} gave. */
	public void load(Map<String, Map<String, Integer>> saved) {
		saved.forEach((type, byId) -> BuiltInRegistries.STAT_TYPE.getOptional(Identifier.parse(type))
			.ifPresent(statType -> byId.forEach((id, value) -> load(statType, id, value))));
	}

	private static <T> String id(Stat<T> stat) { return stat.type().getRegistry().getKey(stat.value()).toString(); }

	private <T> void load(StatType<T> type, String id, int value) {
		type.getRegistry().getOptional(Identifier.parse(id)).ifPresent(known -> values.put(type.get(known), value));
	}
}
