// Plain stand-in for the loader's AddPackFindersEvent.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;

public class AddPackFindersEvent extends Event {
	private final PackType packType;
	private final List<Found> found = new ArrayList<>();

	public AddPackFindersEvent(PackType packType) { this.packType = packType; }

	public PackType getPackType() { return packType; }

	/** Adds the pack at {@code location} (mod id, then the path inside the mod file). */
	public void addPackFinders(Identifier location, PackType type, Component title, PackSource source,
							   boolean alwaysActive, Pack.Position position) {
		// Only records the pack in found; the loader instead adds a repository source for it.
		found.add(new Found(location, type, title, source, alwaysActive, position));
	}

	public List<Found> found() { return found; }

	public record Found(Identifier location, PackType type, Component title, PackSource source,
						boolean alwaysActive, Pack.Position position) {}
}
