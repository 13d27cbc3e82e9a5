/*
 * Holds an automaton's saved state as an immutable record, with a codec that writes it as one flat
 * map built from two halves, body and program, whose fields are merged back into a single record
 * on reading. Every change goes through a with-method that copies all twelve fields and replaces
 * one or a few, so callers must keep the returned value. withProgram alone raises the generation,
 * and it also clears the snapshot, run and pending ticks.
 */
package telretra.common.automaton;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import telretra.common.persistence.AreaData;
import telretra.common.persistence.ProjectData;
import telretra.common.persistence.RunData;
import telretra.common.persistence.TelretraCodecs;
import telretra.common.persistence.VmSnapshotData;
import telretra.content.ContentId;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.CpuTier;
import telretra.content.runtime.RamTier;
import telretra.content.world.Direction;

/**
 * An automaton's saved state, apart from its inventory: its body, owner and work area, and the
 * program with its saved unit.
 *
 * @param sequence   the scheduler sequence; 0 while unassigned
 * @param generation changes with every program installed, so a running body is registered afresh
 */
public record AutomatonData(
	AutomatonModel model,
	AutomatonState state,
	Optional<UUID> owner,
	Optional<AreaData> area,
	ProjectData project,
	VmSnapshotData snapshot,
	Optional<RunData> run,
	Direction facing,
	boolean paused,
	int pendingTicks,
	long sequence,
	int generation
) {

	/** The body of empty data; callers give it their own model at once. */
	private static final AutomatonModel DEFAULT_MODEL = new AutomatonModel(new ContentId("telretra", "miner"),
		new AutomatonModel.Hardware(CpuTier.T1, RamTier.T3.bytes(), 8, 0));

	/**
	 * One shared instance returned by every empty() call; its fields are final, so callers derive
	 * their own data through the with-methods.
	 */
	private static final AutomatonData EMPTY = new AutomatonData(DEFAULT_MODEL, AutomatonState.HALTED,
		Optional.empty(), Optional.empty(), ProjectData.of(Map.of()), VmSnapshotData.empty(), Optional.empty(),
		Direction.SOUTH, false, 0, 0L, 0);

	/** The body half of the saved fields. */
	private record Body(AutomatonModel model, Optional<UUID> owner, Optional<AreaData> area, Direction facing,
		boolean paused, long sequence) {
		/**
		 * Body fields under their own keys; owner and area are optional fields, left out of the
		 * saved map when empty and read back as empty when absent.
		 */
		static final MapCodec<Body> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			TelretraCodecs.AUTOMATON_MODEL.fieldOf("model").forGetter(Body::model),
			TelretraCodecs.UUID_INTS.optionalFieldOf("owner").forGetter(Body::owner),
			AreaData.CODEC.optionalFieldOf("area").forGetter(Body::area),
			TelretraCodecs.DIRECTION.fieldOf("facing").forGetter(Body::facing),
			Codec.BOOL.fieldOf("paused").forGetter(Body::paused),
			Codec.LONG.fieldOf("sequence").forGetter(Body::sequence)).apply(i, Body::new));
	}

	/** The program half of the saved fields. */
	private record Program(AutomatonState state, ProjectData project, VmSnapshotData snapshot,
		Optional<RunData> run, int pendingTicks, int generation) {
		/**
		 * Program fields; run is the only optional one, and the rest must be present for decoding
		 * to succeed.
		 */
		static final MapCodec<Program> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			TelretraCodecs.AUTOMATON_STATE.fieldOf("state").forGetter(Program::state),
			ProjectData.CODEC.fieldOf("project").forGetter(Program::project),
			VmSnapshotData.CODEC.fieldOf("snapshot").forGetter(Program::snapshot),
			RunData.CODEC.optionalFieldOf("run").forGetter(Program::run),
			Codec.INT.fieldOf("pending_ticks").forGetter(Program::pendingTicks),
			Codec.INT.fieldOf("generation").forGetter(Program::generation)).apply(i, Program::new));
	}

	/** Both halves side by side in one map. */
	public static final Codec<AutomatonData> CODEC = RecordCodecBuilder.create(i -> i.group(
		Body.CODEC.forGetter(data -> new Body(data.model, data.owner, data.area, data.facing, data.paused,
			data.sequence)),
		Program.CODEC.forGetter(data -> new Program(data.state, data.project, data.snapshot, data.run,
			data.pendingTicks, data.generation))).apply(i, (body, program) -> new AutomatonData(body.model(),
		program.state(), body.owner(), body.area(), program.project(), program.snapshot(), program.run(),
		body.facing(), body.paused(), program.pendingTicks(), body.sequence(), program.generation())));

	/** Halted, unowned and free, with no program. */
	public static AutomatonData empty() {
		return EMPTY;
	}

	public ContentId type() {
		return model.type();
	}

	public AutomatonModel.Hardware hardware() {
		return model.hardware();
	}

	/**
	 * Keeps the generation, so changing the body or hardware does not count as installing a new
	 * program.
	 */
	public AutomatonData withModel(AutomatonModel model) {
		return new AutomatonData(model, state, owner, area, project, snapshot, run, facing, paused, pendingTicks,
			sequence, generation);
	}

	public AutomatonData withFacing(Direction facing) {
		return new AutomatonData(model, state, owner, area, project, snapshot, run, facing, paused, pendingTicks,
			sequence, generation);
	}

	/**
	 * Stores any long as given, 0 included; no check is made here.
	 */
	public AutomatonData withSequence(long sequence) {
		return new AutomatonData(model, state, owner, area, project, snapshot, run, facing, paused, pendingTicks,
			sequence, generation);
	}

	/**
	 * Replaces any earlier owner and leaves the area untouched, unlike claimedBy.
	 */
	public AutomatonData withOwner(UUID owner) {
		return new AutomatonData(model, state, Optional.of(owner), area, project, snapshot, run, facing, paused,
			pendingTicks, sequence, generation);
	}

	/** Owner and work area in one write. */
	public AutomatonData claimedBy(UUID owner, AreaData area) {
		// Sets both owner and area as present, overwriting any earlier values.
		return new AutomatonData(model, state, Optional.of(owner), Optional.of(area), project, snapshot, run, facing,
			paused, pendingTicks, sequence, generation);
	}

	/** A newly installed program: a new generation, without the old unit, pending action or run. */
	public AutomatonData withProgram(Optional<UUID> owner, ProjectData project, AutomatonState state) {
		// The owner comes from the caller and may be empty, which clears an earlier owner.
		// Example: generation 4 becomes 5, pendingTicks drops to 0 and the snapshot becomes
		// VmSnapshotData.empty(), while model, area, facing, paused and sequence stay.
		return new AutomatonData(model, state, owner, area, project, VmSnapshotData.empty(), Optional.empty(), facing,
			paused, 0, sequence, generation + 1);
	}

	/**
	 * Sets state and pending ticks together; unlike withProgram, snapshot, run and generation stay
	 * as they are.
	 */
	public AutomatonData withState(AutomatonState state, int pendingTicks) {
		return new AutomatonData(model, state, owner, area, project, snapshot, run, facing, paused, pendingTicks,
			sequence, generation);
	}

	public AutomatonData withPaused(boolean paused) {
		return new AutomatonData(model, state, owner, area, project, snapshot, run, facing, paused, pendingTicks,
			sequence, generation);
	}

	public AutomatonData withSnapshot(VmSnapshotData snapshot) {
		return new AutomatonData(model, state, owner, area, project, snapshot, run, facing, paused, pendingTicks,
			sequence, generation);
	}

	public AutomatonData withRun(Optional<RunData> run) {
		return new AutomatonData(model, state, owner, area, project, snapshot, run, facing, paused, pendingTicks,
			sequence, generation);
	}
}
