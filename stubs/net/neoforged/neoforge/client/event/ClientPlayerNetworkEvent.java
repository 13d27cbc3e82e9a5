// Plain stand-in for the loader's ClientPlayerNetworkEvent.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
	/** The client's player joined a server. */
	public static class LoggingIn extends ClientPlayerNetworkEvent {}

	/** The client left its server. */
	public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
