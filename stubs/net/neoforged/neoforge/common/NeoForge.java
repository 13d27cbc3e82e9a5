// Plain stand-in for the loader's NeoForge.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
	/** The game bus: server, player, tick and command events. */
	public static final IEventBus EVENT_BUS = new EventBus();

	private NeoForge() {}
}
