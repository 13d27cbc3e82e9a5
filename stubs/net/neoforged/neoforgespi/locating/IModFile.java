// Plain stand-in for the loader's IModFile.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;
import java.util.List;

/** A mod's file: a jar or a folder of content roots. */
public interface IModFile {
	Contents getContents();

	interface Contents {
		List<Path> getContentRoots();
	}
}
