package telretra.common.mission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import telretra.common.TelretraMod;
import telretra.common.arena.ArenaView;
import telretra.common.automaton.LevelWorldAccess;
import telretra.compat.marker.BlockMarker;
import telretra.compat.marker.Markers;
import telretra.compat.marker.Vec3f;
import telretra.content.objective.ObjectiveDisplay;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Region;

/**
 * The world half of the objective display, rendered as block display entities of two kinds.
 *
 * <p>Ghosts: half-size glowing blocks at the cells the display asks for, kept in step with
 * the display's holograms on every refresh.
 *
 * <p>Region markers: the glass frame of an exit, the iron bar posts of a danger zone, the
 * glass lid of a protected region and the barrel of a chest, spawned once and rebuilt
 * whole when one of them is gone.
 */
public final class ObjectiveMarkers {
	/** Tag of everything this renderer spawns, the teardown sweep runs on it. */
	public static final String TAG = "telretra_marker";
	/** Separate tag for ghost block displays. */
	public static final String GHOST_TAG = "telretra_ghost";
	/** Live ghosts for one view. */
	static final int MAX_HOLOGRAMS = 64;
	/** Block displays of region markers: an exit frame alone is twelve. */
	static final int MAX_MARKER_ENTITIES = 128;

	/** Strip thickness of the exit frame, block units. */
	private static final float BEAM = 0.08F;
	/** Width of the iron bar posts of a danger zone, block units. */
	private static final float POST = 0.3F;
	/** Thickness of the glass lid over a protected region, block units. */
	private static final float LID = 0.05F;
	private static final Vec3f ORIGIN = Vec3f.ZERO;
	/** A centred block hologram at half size. */
	private static final Vec3f HALF_OFFSET = new Vec3f(0.25F, 0.25F, 0.25F);
	private static final Vec3f HALF_SCALE = new Vec3f(0.5F, 0.5F, 0.5F);

	private final ServerLevel level;
	private final ArenaView view;
	/** Box swept for tagged markers on clear. */
	private final AABB footprintBox;

	private final Map<BlockPos, Entity> live = new TreeMap<>();
	private final List<Entity> markers = new ArrayList<>();
	private final Set<ObjectiveDisplay.Kind> kinds = EnumSet.noneOf(ObjectiveDisplay.Kind.class);
	/** Block states without a level counterpart, each warned once. */
	private final Set<BlockState> unknownBlocks = new HashSet<>();
	private boolean capped;

	public ObjectiveMarkers(ServerLevel level, ArenaView view, AABB footprintBox) {
		this.level = level;
		this.view = view;
		this.footprintBox = footprintBox;
	}

	/**
	 * Renders one display: reconciles the live ghosts with the display's holograms, and
	 * spawns the region markers when none are live.
	 */
	public void refresh(ObjectiveDisplay display) {
		// Ghosts no longer wanted, or removed from the world by something else, are discarded and
		// dropped, so the next loop can respawn removed ones.
		live.entrySet().removeIf(entry -> {
			if (display.holograms().containsKey(entry.getKey()) && !entry.getValue().isRemoved()) {
				return false;
			}
			entry.getValue().discard();
			return true;
		});
		display.holograms().forEach((pos, wanted) -> {
			if (live.containsKey(pos)) {
				return;
			}
			// Ghosts beyond 64 are skipped, not queued; they appear on a later refresh once others
			// are gone.
			if (live.size() >= MAX_HOLOGRAMS) {
				warnCap("ghosts", MAX_HOLOGRAMS);
				return;
			}
			Optional<net.minecraft.world.level.block.state.BlockState> state = LevelWorldAccess.toLevel(wanted);
			if (state.isEmpty()) {
				// The set holds each unknown state once, so the warning is logged once per state
				// until clear.
				if (unknownBlocks.add(wanted)) {
					TelretraMod.LOGGER.warn("No block state {} for the ghost at {}: skipped", wanted, pos);
				}
				return;
			}
			spawn(pos, state.get(), HALF_OFFSET, HALF_SCALE, GHOST_TAG, true)
				.ifPresent(ghost -> live.put(pos, ghost));
		});
		// A removed region marker rebuilds the whole marker set.
		if (markers.stream().anyMatch(Entity::isRemoved)) {
			markers.forEach(Entity::discard);
			markers.clear();
			kinds.clear();
		}
		// Markers are spawned once; later changes to display.markers() take effect only after a
		// rebuild or clear.
		if (markers.isEmpty()) {
			for (ObjectiveDisplay.Marker marker : display.markers()) {
				spawnMarker(marker);
			}
		}
	}

	/** Drops every ghost and marker, then sweeps tagged markers left in the footprint box. */
	public void clear() {
		live.values().forEach(Entity::discard);
		live.clear();
		markers.forEach(Entity::discard);
		markers.clear();
		kinds.clear();
		unknownBlocks.clear();
		capped = false;
		// The sweep also catches tagged entities no longer tracked in the lists, such as ones left
		// from an earlier renderer on the same arena.
		Markers.tagged(level, footprintBox, TAG).forEach(Entity::discard);
	}

	/** Live ghost count. */
	public int ghosts() {
		return live.size();
	}

	/** Spawned region marker count. */
	public int markerEntities() {
		return markers.size();
	}

	public Set<ObjectiveDisplay.Kind> kinds() {
		return Collections.unmodifiableSet(kinds);
	}

	private void spawnMarker(ObjectiveDisplay.Marker marker) {
		Region bounds = marker.bounds();
		BlockPos min = bounds.min();
		BlockPos max = bounds.max();
		float sx = bounds.sizeX();
		float sy = bounds.sizeY();
		float sz = bounds.sizeZ();
		// per kind tag, next to the shared TAG
		String tag = "telretra_" + marker.kind().name().toLowerCase(Locale.ROOT);
		kinds.add(marker.kind());
		net.minecraft.world.level.block.state.BlockState glass = Blocks.GLASS.defaultBlockState();
		switch (marker.kind()) {
			case EXIT -> {
				// twelve glass strips along the edges of the region
				for (float dy : new float[]{0, sy - BEAM}) {
					for (float dz : new float[]{0, sz - BEAM}) {
						marker(min, glass, new Vec3f(0, dy, dz), new Vec3f(sx, BEAM, BEAM), tag);
					}
				}
				for (float dx : new float[]{0, sx - BEAM}) {
					for (float dz : new float[]{0, sz - BEAM}) {
						marker(min, glass, new Vec3f(dx, 0, dz), new Vec3f(BEAM, sy, BEAM), tag);
					}
				}
				for (float dx : new float[]{0, sx - BEAM}) {
					for (float dy : new float[]{0, sy - BEAM}) {
						marker(min, glass, new Vec3f(dx, dy, 0), new Vec3f(BEAM, BEAM, sz), tag);
					}
				}
			}
			case DANGER -> {
				// four iron bar posts at the outer corners of the region
				net.minecraft.world.level.block.state.BlockState bars = Blocks.IRON_BARS.defaultBlockState();
				Vec3f post = new Vec3f(POST, sy, POST);
				marker(min, bars, ORIGIN, post, tag);
				// Posts at the max cells are shifted by 1 - 0.3 = 0.7 so they sit flush with the
				// outer face.
				marker(cell(max.x(), min.y(), min.z()), bars, new Vec3f(1 - POST, 0, 0), post, tag);
				marker(cell(min.x(), min.y(), max.z()), bars, new Vec3f(0, 0, 1 - POST), post, tag);
				marker(cell(max.x(), min.y(), max.z()), bars, new Vec3f(1 - POST, 0, 1 - POST), post, tag);
			}
			case PROTECTED -> {
				// a thin glass lid at the top of the region
				marker(cell(min.x(), max.y(), min.z()), glass,
					new Vec3f(0, 1 - LID, 0), new Vec3f(sx, LID, sz), tag);
			}
			case CHEST -> {
				// a half-size barrel above the middle cell of the region's floor
				marker(cell((min.x() + max.x()) / 2, min.y(), (min.z() + max.z()) / 2),
					Blocks.BARREL.defaultBlockState(), new Vec3f(0.25F, 1.25F, 0.25F), HALF_SCALE, tag);
			}
		}
	}

	private static BlockPos cell(int x, int y, int z) {
		return new BlockPos(x, y, z);
	}

	/** Spawns one region marker at a cell, translation relative to the cell, up to the cap. */
	private void marker(BlockPos cell, net.minecraft.world.level.block.state.BlockState state, Vec3f translation,
		Vec3f scale, String tag) {
		if (markers.size() >= MAX_MARKER_ENTITIES) {
			warnCap("marker entities", MAX_MARKER_ENTITIES);
			return;
		}
		spawn(cell, state, translation, scale, tag, false).ifPresent(markers::add);
	}

	/** Warns once until the next clear. */
	private void warnCap(String what, int cap) {
		// The capped flag is shared by ghosts and markers, so only the first overflow of either
		// kind is logged until clear.
		if (!capped) {
			capped = true;
			TelretraMod.LOGGER.warn("More than {} {} in the arena at {}: the rest is not shown",
				cap, what, view.origin());
		}
	}

	private Optional<Entity> spawn(BlockPos cell, net.minecraft.world.level.block.state.BlockState state,
		Vec3f translation, Vec3f scale, String tag, boolean glowing) {
		// Cells are given in arena space, the entity stands at the matching level position.
		BlockPos at = view.toLevel(cell);
		return Markers.spawn(level, new BlockMarker(state,
			at.x() + 0.5, at.y() + 0.5, at.z() + 0.5, translation, scale, glowing, List.of(TAG, tag)));
	}

}
