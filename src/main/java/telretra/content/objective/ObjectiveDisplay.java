package telretra.content.objective;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;

import telretra.content.model.Arena;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.world.BlockPattern;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Region;
import telretra.content.world.WorldSnapshot;

/**
 * What is shown for the mission's objectives: the hologram blocks and the
 * highlighted regions.
 *
 * @param holograms the missing structure's blocks, at their absolute positions
 * @param markers   highlighted regions, in objective order, then forbidden
 *                  regions, then protected regions
 */
public record ObjectiveDisplay(
	NavigableMap<BlockPos, BlockState> holograms,
	List<ObjectiveDisplay.Marker> markers
) {

	/** What a highlighted region is. */
	public enum Kind {
		/** Where an entity must end up. */
		EXIT,
		/** A {@code forbidden_region}. */
		DANGER,
		/** A {@code protected_region}. */
		PROTECTED,
		/** A chest the objectives inspect. */
		CHEST
	}

	/** A region to highlight, with what it is. */
	public record Marker(Kind kind, String region, Region bounds) {}

	public static final ObjectiveDisplay EMPTY = new ObjectiveDisplay(
		new TreeMap<>(),
		List.of()
	);

	public ObjectiveDisplay {
		// Copied into a fresh TreeMap, so callers' maps are not shared and positions stay in
		// BlockPos order.
		holograms = Collections.unmodifiableNavigableMap(new TreeMap<>(holograms));
		markers = List.copyOf(markers);
	}

	public boolean isEmpty() {
		return holograms.isEmpty() && markers.isEmpty();
	}

	/**
	 * Computes the display for one session running this mission.
	 */
	public static ObjectiveDisplay of(
		Mission mission,
		Arena arena,
		TargetResolver targets,
		WorldSnapshot snapshot
	) {
		NavigableMap<BlockPos, BlockState> holograms = new TreeMap<>();
		List<Marker> markers = new ArrayList<>();
		for (Objective objective : mission.objectives()) {
			switch (objective) {
				case Objective.RegionMatches matches when matches.display().hologram() -> missing(
					arena,
					targets,
					matches,
					snapshot
				).forEach(holograms::putIfAbsent);
				case Objective.EntityPresent present when outlined(present.display()) -> marker(
					arena,
					Kind.EXIT,
					present.region()
				).ifPresent(markers::add);
				case Objective.ChestContains chest when outlined(chest.display()) -> marker(
					arena,
					Kind.CHEST,
					chest.region()
				).ifPresent(markers::add);
				default -> {
					// Nothing to show for any other objective.
				}
			}
		}
		// Forbidden and then protected regions are appended after all objective markers, giving
		// the order the record documents.
		for (String region : mission.constraints().forbiddenRegions()) {
			marker(arena, Kind.DANGER, region).ifPresent(markers::add);
		}
		for (String region : mission.constraints().protectedRegions()) {
			marker(arena, Kind.PROTECTED, region).ifPresent(markers::add);
		}
		return new ObjectiveDisplay(holograms, markers);
	}

	private static boolean outlined(Objective.Display display) {
		return display.marker() == Objective.Display.Marker.OUTLINE;
	}

	private static Optional<Marker> marker(Arena arena, Kind kind, String region) {
		// A region name the arena does not define yields no marker, skipping it rather than
		// failing.
		return arena.region(region).map(bounds -> new Marker(kind, region, bounds));
	}

	/**
	 * The blocks a region still lacks to match its target: what the hologram draws.
	 */
	private static NavigableMap<BlockPos, BlockState> missing(
		Arena arena,
		TargetResolver targets,
		Objective.RegionMatches matches,
		WorldSnapshot snapshot
	) {
		Optional<Region> region = arena.region(matches.region());
		Optional<BlockPattern> pattern = targets.resolve(matches.target());
		if (
			region.isEmpty()
			|| pattern.isEmpty()
			|| !pattern.get().regionAt(region.get().min()).equals(region.get())
		) {
			return new TreeMap<>();
		}
		return pattern.get().missing(snapshot, region.get().min());
	}
}
