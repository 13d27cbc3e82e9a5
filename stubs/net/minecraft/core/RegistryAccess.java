// Plain stand-in for the host's RegistryAccess.
package net.minecraft.core;

/** The registries a value may refer to; in the stand-in every registry is global, so this carries nothing. */
public interface RegistryAccess extends HolderLookup.Provider {
	RegistryAccess EMPTY = new RegistryAccess() {};
}
