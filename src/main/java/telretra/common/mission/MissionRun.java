package telretra.common.mission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.automaton.ExecutionUnitFactory;
import telretra.common.automaton.LevelPlayerSession;
import telretra.common.automaton.PersistentExecutionUnit;
import telretra.common.config.TelretraConfig;
import telretra.common.content.LoadedContent;
import telretra.common.persistence.VmSnapshotData;
import telretra.common.terminal.ProgramCompiler;
import telretra.content.ContentId;
import telretra.content.exec.ProgramLoader;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.Mission;
import telretra.content.objective.MissionReport;
import telretra.content.objective.ObjectiveEngine;
import telretra.content.objective.RunStatistics;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.sim.MissionRunner;
import telretra.content.world.EntityState;
import telretra.content.world.PlayerSession;
import telretra.content.world.Region;
import telretra.content.world.WorldSnapshot;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;
import telretra.lang.profile.LanguageProfile;

/**
 * One live run of a mission in its arena, judged as {@link MissionRunner} judges a headless one:
 * the program it loads, what it measures, the safety observers and the verdict. The live run
 * plays the first variant; once it passes, the others are replayed headless off the server
 * thread with the same program.
 */
final class MissionRun implements ExecutionUnitFactory {

	/** Where a replayed program talks: nowhere, and it reads nothing. */
	private static final PlayerSession QUIET = new PlayerSession() {
		@Override
		public String playerId() {
			return "";
		}

		@Override
		public void send(MessageKey key, Map<String, Object> arguments) {
		}

		@Override
		public Optional<String> readLine() {
			// A replayed program that waits for input never gets any.
			return Optional.empty();
		}

		@Override
		public boolean holdsInput() {
			return false;
		}
	};

	private final Mission mission;
	private final Arena arena;
	private final LoadedContent content;
	private final LanguageProfile profile;
	private final ObjectiveEngine engine;
	private final List<RunStatistics.SafetyViolation> violations = new ArrayList<>();
	/** The program this run loaded; null until it is measured. */
	private ProgramLoader.@Nullable Loaded loaded;
	private Map<String, String> files = Map.of();
	private List<RunStatistics.CaseResult> cases = List.of();
	private long ticks;

	/** A run under {@code profile}, {@code ticks} into it (0 unless resumed). */
	MissionRun(Mission mission, Arena arena, LoadedContent content, LanguageProfile profile, long ticks) {
		this.mission = mission;
		this.arena = arena;
		this.content = content;
		this.profile = profile;
		this.engine = new ObjectiveEngine(mission, arena, content.targets());
		this.ticks = ticks;
	}

	/** The variant the live run plays: the mission's first. */
	static Mission.Variant liveVariant(Mission mission) {
		// A mission with no variants plays the default one.
		return mission.variants().isEmpty() ? Mission.Variant.DEFAULT : mission.variants().getFirst();
	}

	/** The ticks run so far. */
	long ticks() {
		return ticks;
	}

	/**
	 * Loads the program with the mission's loader and measures it: its lines, its features and
	 * its function tests, run once on the fresh machine.
	 */
	@Override
	public Optional<PersistentExecutionUnit> create(Map<String, String> files, AutomatonModel.Hardware hardware,
		long seed, LevelPlayerSession session, TelretraLocale locale) {
		// The live load uses the player's locale, the console limit and the seed; a replay uses
		// neither.
		Optional<ProgramLoader.Loaded> result = loader(locale)
			.load(files, MAIN, hardware.ramBytes(), CONSOLE_LIMIT_BYTES, seed, session);
		// Only a load that succeeds is measured; a failed one leaves the previous measurement.
		result.ifPresent(program -> measured(program, files));
		return result.map(program -> new VmUnit(program.unit(), seed));
	}

	/** Measures the program of a run resumed from a saved machine, on a fresh machine of its own. */
	void measure(Map<String, String> files, AutomatonModel.Hardware hardware) {
		// Loaded in English and quietly only to measure it; this machine is not the one that
		// resumes.
		loader(TelretraLocale.EN_US).load(files, MAIN, hardware.ramBytes(), QUIET)
			.ifPresent(program -> measured(program, files));
	}

	private void measured(ProgramLoader.Loaded program, Map<String, String> files) {
		loaded = program;
		this.files = Map.copyOf(files);
		cases = runner().cases(program.unit());
	}

	@Override
	public Optional<PersistentExecutionUnit> restore(Map<String, String> files, VmSnapshotData snapshot,
		AutomatonModel.Hardware hardware, LevelPlayerSession session, TelretraLocale locale) {
		return ExecutionUnitFactory.vm().restore(files, snapshot, hardware, session, locale);
	}

	/**
	 * Observes one tick of the run in the arena's snapshot; the report once the run is over: the
	 * objectives are met (function tests aside), a safety rule broke, the bot ended or the tick
	 * limit is reached.
	 */
	Optional<MissionReport> observe(WorldSnapshot snapshot, @Nullable Automaton automaton, String console) {
		// Violations carry this tick's index; the statistics carry the count after it. Example:
		// the first observe records tick 0 and ticks 1.
		long tick = ticks++;
		for (EntityState entity : snapshot.entities()) {
			for (String name : mission.constraints().forbiddenRegions()) {
				Optional<Region> region = arena.region(name);
				// A forbidden region the arena does not name is ignored.
				if (region.isPresent() && region.get().contains(entity.position())) {
					violations.add(new RunStatistics.SafetyViolation(tick, entity.id(), name));
				}
			}
		}
		// With no bot, protected changes are charged to entity 0.
		long actor = automaton == null ? 0L : automaton.entityId();
		for (String region : engine.protectedChanges(snapshot)) {
			violations.add(new RunStatistics.SafetyViolation(tick, actor, region));
		}
		RunStatistics statistics = new RunStatistics(
			automaton == null ? 0L : automaton.totalCycles(),
			automaton == null ? 0L : automaton.memoryPeakBytes(),
			ticks,
			automaton != null && automaton.state() == AutomatonState.FAULTED ? 1 : 0,
			loaded == null ? 0 : loaded.sourceLines(),
			loaded == null ? Set.of() : loaded.usedFeatures(),
			violations, List.of(console), cases);
		MissionReport report = engine.evaluate(snapshot, statistics, liveVariant(mission));
		// Violations are never cleared, so once one is recorded every later observe also ends the
		// run.
		boolean over = ObjectiveEngine.completeButCases(mission, report) || !violations.isEmpty()
			|| automaton != null && automaton.state().isTerminal()
			|| ticks >= mission.constraints().maxTicks();
		return over ? Optional.of(report) : Optional.empty();
	}

	/**
	 * The run's verdict: the live report, or, when it passed and the mission has other variants,
	 * the report once they are replayed on {@code worker}, failed if any of them fails.
	 */
	CompletableFuture<MissionReport> verdict(MissionReport live, Executor worker) {
		// Every variant after the first is hidden; the live run played the first.
		List<Mission.Variant> hidden = mission.variants().stream().skip(1).toList();
		// Taken into locals so the replay uses this moment's program and files even if a later
		// create replaces them.
		ProgramLoader.Loaded program = loaded;
		// Nothing to replay without a measured program, so the live report stands.
		if (!live.succeeded() || hidden.isEmpty() || program == null) {
			return CompletableFuture.completedFuture(live);
		}
		Map<String, String> sources = files;
		return CompletableFuture.supplyAsync(() -> replay(live, hidden, sources, program), worker)
			.exceptionally(error -> {
				TelretraMod.LOGGER.warn("Hidden replay of {} failed; the live run stands: {}", mission.id(),
					error.getMessage());
				return live;
			});
	}

	private MissionReport replay(MissionReport live, List<Mission.Variant> hidden, Map<String, String> sources,
		ProgramLoader.Loaded program) {
		ProgramLoader replayLoader = loader(TelretraLocale.EN_US);
		Map<ContentId, AutomatonDefinition> automata = content.automata();
		List<MissionRunner.VariantRun> runs = runner().runVariants(hidden,
			(variant, bot) -> replayLoader.load(sources, MAIN,
					MissionRunner.modelOf(bot, automata).hardware().ramBytes(), QUIET)
				.orElseThrow(() -> new IllegalStateException("the program no longer loads")).unit(),
			program.sourceLines(), program.usedFeatures(),
			variant -> content.arena(mission.arenaOf(variant)).orElseThrow());
		List<MissionReport.VariantVerdict> verdicts = new ArrayList<>(live.variants());
		List<String> failures = new ArrayList<>();
		for (MissionRunner.VariantRun run : runs) {
			MissionReport report = run.outcome().report();
			// Only the first variant verdict of each replayed report is kept.
			verdicts.add(report.variants().getFirst());
			if (!report.succeeded()) {
				failures.add("the variant '" + run.variant().id() + "' fails: " + String.join("; ", report.failures()));
			}
		}
		// One failing variant fails the run and takes all its stars; the objectives and statistics
		// stay the live run's.
		return new MissionReport(failures.isEmpty(), live.objectives(), failures,
			failures.isEmpty() ? live.stars() : Set.of(), live.statistics(), verdicts);
	}

	private ProgramLoader loader(TelretraLocale locale) {
		return ProgramLoader.forMission(profile, ProgramCompiler.messages(locale));
	}

	private MissionRunner runner() {
		// A new runner each call, so it takes the watchdog ticks from the config in force at that
		// moment.
		return new MissionRunner(mission, arena, content.targets(), 
			new SchedulerConfig(TelretraConfig.current().watchdogTicks()), content.automata());
	}
}
