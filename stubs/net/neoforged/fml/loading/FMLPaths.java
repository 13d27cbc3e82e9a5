// Plain stand-in for the loader's FMLPaths.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's folders, under the game folder the host sets (the working folder by default). */
public enum FMLPaths {
	GAMEDIR(""), CONFIGDIR("config");

	private static Path gameDir = Path.of("").toAbsolutePath();
	private final String relative;

	FMLPaths(String relative) { this.relative = relative; }

	public static void setGameDir(Path dir) { gameDir = dir.toAbsolutePath(); }

	public Path get() { return gameDir.resolve(relative); }
}
