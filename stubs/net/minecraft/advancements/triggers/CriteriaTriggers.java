// Plain stand-in for the host's CriteriaTriggers.
package net.minecraft.advancements.triggers;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class CriteriaTriggers {
	/**
	 * The game's class registers many more triggers.
	 */
	public static final SummonedEntityTrigger SUMMONED_ENTITY = Registry.register(BuiltInRegistries.TRIGGER_TYPES,
		Identifier.withDefaultNamespace("summoned_entity"), new SummonedEntityTrigger());

	private CriteriaTriggers() {}
}
