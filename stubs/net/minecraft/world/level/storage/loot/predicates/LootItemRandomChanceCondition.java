// Plain stand-in for the host's LootItemRandomChanceCondition.
package net.minecraft.world.level.storage.loot.predicates;

/** Passes with probability {@code chance}. */
public record LootItemRandomChanceCondition(float chance) {
	public static LootItemRandomChanceCondition randomChance(float chance) {
		return new LootItemRandomChanceCondition(chance);
	}
}
