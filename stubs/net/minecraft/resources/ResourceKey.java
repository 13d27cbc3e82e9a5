// Plain stand-in for the host's ResourceKey.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** The id of one entry of the registry named by {@code registry}. */
public record ResourceKey<T>(Identifier registry, Identifier identifier) {
	public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
		return new ResourceKey<>(registry.identifier(), id);
	}

	public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
		return new ResourceKey<>(Identifier.withDefaultNamespace("root"), id);
	}
}
