// Plain stand-in for the host's CriteriaTriggers.
package net.minecraft.advancements.triggers;

public final class CriteriaTriggers {
	public static final SummonedEntityTrigger SUMMONED_ENTITY = new SummonedEntityTrigger();

	private CriteriaTriggers() {}
}
