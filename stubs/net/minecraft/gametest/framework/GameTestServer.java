// Plain stand-in for the host's GameTestServer.
package net.minecraft.gametest.framework;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** A server that only runs game tests. */
public class GameTestServer extends MinecraftServer {
	public GameTestServer(Path worldFolder) { super(worldFolder, null); }
}
