// Plain stand-in for the loader's ModList.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded mods, by id. */
public final class ModList {
	private static final ModList INSTANCE = new ModList();
	private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

	private ModList() {}

	public static ModList get() { return INSTANCE; }

	/**
	 * The loader's list has no add method.
	 */
	public void add(ModContainer container) { mods.put(container.getModId(), container); }

	public Optional<ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }
}
