// Plain stand-in for the host's LootPool.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

/** Rolls a number of times; each roll that passes every condition gives one of the entries. */
public record LootPool(ConstantValue rolls, List<LootItemRandomChanceCondition> conditions, List<LootItem> entries) {
	public static Builder lootPool() { return new Builder(); }

	public static final class Builder {
		private ConstantValue rolls = ConstantValue.exactly(1);
		private final List<LootItemRandomChanceCondition> conditions = new ArrayList<>();
		private final List<LootItem> entries = new ArrayList<>();

		public Builder setRolls(ConstantValue rolls) {
			this.rolls = rolls;
			return this;
		}

		public Builder when(LootItemRandomChanceCondition condition) {
			conditions.add(condition);
			return this;
		}

		public Builder add(LootItem entry) {
			entries.add(entry);
			return this;
		}

		public LootPool build() { return new LootPool(rolls, List.copyOf(conditions), List.copyOf(entries)); }
	}
}
