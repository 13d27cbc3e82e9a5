// Plain stand-in for the host's Stats.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class Stats {
	public static final StatType<Identifier> CUSTOM = register("custom", BuiltInRegistries.CUSTOM_STAT);
	public static final StatType<Item> ITEM_USED = register("used", BuiltInRegistries.ITEM);

	private Stats() {}

	private static <T> StatType<T> register(String name, Registry<T> registry) {
		return Registry.register(BuiltInRegistries.STAT_TYPE, Identifier.withDefaultNamespace(name), new StatType<>(registry));
	}
}
