// Plain stand-in for the host's FontDescription.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public sealed interface FontDescription {
	/** A font from the resource packs. */
	record Resource(Identifier id) implements FontDescription {}
}
