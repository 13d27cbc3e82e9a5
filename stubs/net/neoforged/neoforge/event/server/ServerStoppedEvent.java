// Plain stand-in for the loader's ServerStoppedEvent.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
	public ServerStoppedEvent(MinecraftServer server) { super(server); }
}
