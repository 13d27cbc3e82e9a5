// Plain stand-in for the host's SlotDisplayContext.
package net.minecraft.world.item.crafting.display;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;

public final class SlotDisplayContext {
	private SlotDisplayContext() {}

	/**
	 * Ignores the level; the game's map carries its registries and fuel values.
	 */
	public static ContextMap fromLevel(Level level) { return ContextMap.EMPTY; }
}
