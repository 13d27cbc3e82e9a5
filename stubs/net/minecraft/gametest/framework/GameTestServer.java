// Plain stand-in for the host's GameTestServer.
package net.minecraft.gametest.framework;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class GameTestServer extends MinecraftServer {
	public GameTestServer(Path worldFolder) { super(worldFolder, null); }
}
