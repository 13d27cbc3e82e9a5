// Plain stand-in for the loader's ModContainer.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.neoforged.neoforgespi.locating.IModFile;

/** One loaded mod: its id, its file's content roots and its home page. */
public class ModContainer {
	private final String modId;
	private final List<Path> contentRoots;
	private final Optional<String> url;

	public ModContainer(String modId, List<Path> contentRoots, Optional<String> url) {
		this.modId = modId;
		this.contentRoots = List.copyOf(contentRoots);
		this.url = url;
	}

	public String getModId() { return modId; }

	public ModInfo getModInfo() { return new ModInfo(); }

	public final class ModInfo {
		public OwningFile getOwningFile() { return new OwningFile(); }

		public Optional<String> getModURL() { return url; }
	}

	public final class OwningFile {
		public IModFile getFile() { return () -> () -> contentRoots; }
	}
}
