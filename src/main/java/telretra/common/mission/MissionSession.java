package telretra.common.mission;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.arena.ArenaBuilder;
import telretra.common.arena.ArenaSlots;
import telretra.common.arena.ArenaView;
import telretra.common.automaton.ExecutionUnitFactory;
import telretra.common.automaton.LevelAutomata;
import telretra.common.automaton.LevelPlayerSession;
import telretra.common.automaton.LevelWorldAccess;
import telretra.common.automaton.MinerEntity;
import telretra.common.content.LoadedContent;
import telretra.common.i18n.ComponentMessages;
import telretra.common.persistence.ProjectData;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.ProgressStore;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.terminal.EditorProfiles;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;
import telretra.content.compile.ProgramCompilation;
import telretra.content.model.Arena;
import telretra.content.model.Mission;
import telretra.content.objective.MissionReport;
import telretra.content.objective.ObjectiveDisplay;
import telretra.content.objective.TargetResolver;
import telretra.content.progression.PlayerProgress;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.runtime.TickScheduler;
import telretra.content.sim.InMemoryNetworkChannel;
import telretra.content.sim.MissionRunner;
import telretra.content.world.Direction;
import telretra.content.world.Region;
import telretra.content.world.WorldSnapshot;
import telretra.i18n.MessageKey;

/**
 * One player's mission in an arena slot: the arena built there with its terminal and bot, the
 * objective display, the runs judged against the objectives, the report, hints, reset, and the
 * way home.
 *
 * <p>The arena speaks arena-relative coordinates; the bot's work area and the scheduler's bounds
 * are level coordinates, translated by the slot origin.
 */
public final class MissionSession {
	public static final String HINT_KEY = "ui.telretra.mission.hint";
	public static final String NO_HINT_KEY = "ui.telretra.mission.no_hint";
	public static final String ENDED_KEY = "ui.telretra.mission.ended";
	/** How far outside its slot the owner may stray before the session counts as left. */
	private static final double LEAVE_MARGIN = 32.0;

	/** Where a session stands. */
	public enum State {
		/** The program is being written; no run is judged. */
		PLAYING,
		/** A run is being judged. */
		RUNNING,
		/** The mission was passed, or the session ended; a reset plays it again. */
		FINISHED
	}

	private static BiConsumer<ServerPlayer, ReportData> reporter = (player, data) ->
		TelretraMod.LOGGER.warn("No report sender installed; the report to {} is dropped", player.getUUID());

	private final UUID owner;
	private final ServerLevel level;
	private final Mission mission;
	private final Arena arena;
	private final @Nullable Path starter;
	private final String title;
	private final BlockPos origin;
	private final BlockPos terminalAt;
	/** The arena's bounds in level coordinates: the bot's work area and its scheduler bounds. */
	private final Region bounds;
	/** The slot's whole footprint, terminal pad included. */
	private final AABB box;
	private final TargetResolver targets;
	/** Runs nothing: it only takes snapshots of the arena through its view. */
	private final TickScheduler snapshots;
	private final ObjectiveMarkers markers;
	private final StaticCrops crops = new StaticCrops();
	private final PlayerProgress.Session identity;
	private State state = State.PLAYING;
	private @Nullable UUID miner;
	private @Nullable MissionRun run;
	private @Nullable CompletableFuture<MissionReport> verdict;
	/** Whether a run started since the arena was last built. */
	private boolean played;
	private int hintsShown;
	/** Where the owner came from; null for a restored session, which sends them to spawn. */
	private @Nullable ServerLevel homeLevel;
	private @Nullable Vec3 home;
	/** Set until the restored slot is ready and its saved bot is taken back or replaced. */
	private boolean restoring;

	/**
	 * Builds the mission's arena in the owner's slot, spawns the bot and brings the player in; the
	 * starter program goes into its terminal once the session is registered, see
	 * {@link #prepareTerminal}.
	 *
	 * @throws IllegalStateException    when no slot is free or the arena's structure is missing
	 * @throws IllegalArgumentException when the arena does not fit a slot or lacks a spawn
	 */
	public MissionSession(ServerPlayer player, ServerLevel level, Mission mission, Arena arena,
		@Nullable Path starter, String title) {
		this(player, level, mission, arena, starter, title, ArenaSlots.of(level).acquire(player.getUUID(), arena));
		try {
			ArenaBuilder.build(level, origin, arena);
			adopt(ArenaBuilder.spawnMiner(level, origin, arena, bot()));
		} catch (RuntimeException e) {
			ArenaSlots.of(level).release(owner);
			throw e;
		}
		// The crops of the freshly built arena are the baseline that reconcileCrops keeps.
		crops.capture(level, bounds);
		// Home is read before enter moves the player; read afterwards, it would point into the
		// arena.
		homeLevel = Levels.of(player);
		home = player.position();
		enter(player);
	}

	private MissionSession(ServerPlayer player, ServerLevel level, Mission mission, Arena arena,
		@Nullable Path starter, String title, ArenaSlots.Slot slot) {
		this.owner = player.getUUID();
		this.level = level;
		this.mission = mission;
		this.arena = arena;
		this.starter = starter;
		this.title = title;
		this.origin = slot.origin();
		// The terminal's level position, fixed for the session; report payloads carry it as a
		// long.
		this.terminalAt = ArenaBuilder.toLevel(origin, ArenaBuilder.terminalPosition(arena));
		// The same origin as the content model's position, so the arena's bounds and the resume
		// point use level coordinates.
		telretra.content.world.BlockPos at = new telretra.content.world.BlockPos(origin.getX(), origin.getY(),
			origin.getZ());
		this.bounds = arena.bounds().translate(at);
		this.box = ArenaBuilder.box(origin, ArenaBuilder.footprint(arena));
		this.targets = content().targets();
		ArenaView view = ArenaView.of(new LevelWorldAccess(level), origin, arena);
		this.snapshots = new TickScheduler(view, view, view, new InMemoryNetworkChannel(), new SchedulerConfig(0));
		this.markers = new ObjectiveMarkers(level, view, box);
		this.identity = new PlayerProgress.Session(mission.id(), at);
	}

	/**
	 * A session saved by a stopped server, back in its slot: once the slot's chunks are ready, its
	 * saved bot is taken back and its suspended run goes on, or the arena is rebuilt around the
	 * terminal.
	 */
	public static MissionSession restoring(ServerPlayer player, ServerLevel level, Mission mission, Arena arena,
		@Nullable Path starter, String title, int slot) {
		// The structure is checked before a slot is acquired, so a missing structure throws
		// without holding a slot.
		ArenaBuilder.template(level, arena).orElseThrow(() -> new IllegalStateException(
			"No structure " + arena.template() + " for arena " + arena.id()));
		MissionSession session = new MissionSession(player, level, mission, arena, starter, title,
			ArenaSlots.of(level).acquire(player.getUUID(), arena, slot));
		// Set before the first tick, so tick resumes the session only once the slot is ready.
		session.restoring = true;
		session.rejoin(player);
		return session;
	}

	/** Who receives mission reports. */
	public static void setReporter(BiConsumer<ServerPlayer, ReportData> newReporter) {
		reporter = newReporter;
	}

	public UUID owner() {
		return owner;
	}

	public Mission mission() {
		return mission;
	}

	public ServerLevel level() {
		return level;
	}

	public State state() {
		return state;
	}

	/** The resume point: the mission and the exact origin of its slot. */
	public PlayerProgress.Session identity() {
		return identity;
	}

	/** Whether the terminal stands in this session's slot. */
	public boolean owns(TerminalBlockEntity terminal) {
		// A terminal outside a server level never belongs to a session.
		return terminal.getLevel() instanceof ServerLevel at && owns(at, terminal.getBlockPos());
	}

	/** Whether the position lies in this session's slot: the arena and its terminal pad. */
	public boolean owns(ServerLevel level, BlockPos pos) {
		// The position counts as its one-block cube, so any block touching the slot's box is
		// owned.
		return this.level.equals(level) && box.intersects(new AABB(pos));
	}

	/** The session's bot, while it is alive. */
	public Optional<MinerEntity> miner() {
		// Only the UUID is kept; a dead or unloaded bot yields empty.
		return miner != null && level.getEntity(miner) instanceof MinerEntity bot && bot.isAlive()
			? Optional.of(bot) : Optional.empty();
	}

	/** The bot type the mission's programs are written for. */
	public String modelId() {
		return bot().type().toString();
	}

	/** Where the session's runs load their program: the mission's loader, measuring the run. */
	public ExecutionUnitFactory units() {
		// Without a current run, a fresh one starting at zero ticks is made; stopJudging clears it
		// again.
		if (run == null) {
			run = newRun(0L);
		}
		return run;
	}

	/** Rebuilds the arena around its terminal and spawns a fresh bot; the owner must be online. */
	public void reset() {
		// Does nothing while the owner is offline, since the rebuild needs the player.
		ServerPlayer player = online();
		if (player == null) {
			return;
		}
		// Stopped first, so a pending verdict cannot conclude against the rebuilt arena.
		stopJudging(State.PLAYING);
		markers.clear();
		// Checked before the rebuild: a terminal that survived keeps the player's files, and only
		// a missing one gets the starter. prepareTerminal throws if the rebuild leaves none.
		boolean lost = terminal().isEmpty();
		MinerEntity bot = ArenaBuilder.reset(level, origin, arena, bot(), player);
		if (lost) {
			prepareTerminal();
		}
		// Adopted after the terminal exists, so the link reaches the new terminal.
		adopt(bot);
		crops.capture(level, bounds);
		// The arena is fresh, so the next beforeRun skips the rebuild.
		played = false;
	}

	/** Tells the owner the next hint, or that there is none left. */
	public void revealHint() {
		ServerPlayer player = online();
		if (player == null) {
			return;
		}
		// hintsShown counts hints already shown; the list index of the next one equals it.
		if (hintsShown >= mission.hints().size()) {
			Compat.tell(player, Texts.translatable(NO_HINT_KEY));
			return;
		}
		// With three hints, the first call reads index 0 and shows it as 1 of 3.
		MessageKey hint = mission.hints().get(hintsShown++);
		Compat.tell(player, Texts.translatable(HINT_KEY, hintsShown, mission.hints().size(),
			ComponentMessages.forPlayer(player).text(hint, Map.of())));
		log("hint", Map.of("hint", hintsShown));
	}

	public void onCompiled(ProgramCompilation.Report report) {
		log("compiled", Map.of("success", report.success()));
	}

	/** A run is about to start: an arena a run has played in is rebuilt, so every run starts alike. */
	public void beforeRun() {
		if (played) {
			reset();
		}
		stopJudging(State.PLAYING);
		// Any earlier run is replaced by one counting from zero ticks.
		run = newRun(0L);
	}

	public void onRunStarted() {
		state = State.RUNNING;
		played = true;
		log("run_started", Map.of());
	}

	/** The owner stopped the run: it is not judged. */
	public void onStopped() {
		// Outside a run, a stop neither changes state nor logs.
		if (state == State.RUNNING) {
			stopJudging(State.PLAYING);
			log("run_stopped", Map.of());
		}
	}

	/**
	 * One tick, after the level's automata: a session whose owner left is abandoned; once the
	 * slot is ready the display follows the arena and a running program is judged.
	 */
	public void tick() {
		// An offline owner does not abandon the session; only an online owner in another level, or
		// more than LEAVE_MARGIN blocks from the slot's box, does.
		ServerPlayer player = online();
		if (player != null && (!Levels.of(player).equals(level)
			|| !box.inflate(LEAVE_MARGIN).intersects(player.getBoundingBox()))) {
			MissionSessions.of(server()).abandon(owner);
			return;
		}
		// Nothing, not even a restore, happens until the slot reports ready.
		if (!ArenaSlots.of(level).isReady(owner)) {
			return;
		}
		// Repeats each tick while a reset waits for its owner to come online.
		if (restoring) {
			resume();
		}
		// Recorded before the snapshot, so the display and the judge see the same arena.
		crops.recordWrites(level, bounds);
		WorldSnapshot snapshot = snapshots.snapshotAll();
		markers.refresh(ObjectiveDisplay.of(mission, arena, targets, snapshot));
		MinerEntity bot = miner().orElse(null);
		// A bot that refused its restore gets a rebuilt arena; this tick judges nothing.
		if (bot != null && bot.restoreRefused()) {
			reset();
			return;
		}
		// While a verdict is pending, nothing more is observed; it is concluded on the tick it
		// completes.
		if (verdict != null) {
			if (verdict.isDone()) {
				conclude(verdict.join());
			}
			return;
		}
		MissionRun current = run;
		if (state != State.RUNNING || current == null) {
			return;
		}
		// Without a live bot, the run is observed with no automaton and an empty console.
		current.observe(snapshot, bot == null ? null
				: LevelAutomata.existing(level).flatMap(automata -> automata.automatonOf(bot)).orElse(null),
				bot == null ? "" : bot.console())
			.ifPresent(report -> {
				// The bot is stopped once a report is ready, unless it has already reached a
				// terminal state.
				if (bot != null && !bot.data().state().isTerminal()) {
					bot.stop();
				}
				verdict = current.verdict(report, LevelAutomata.replayWorker(server()));
			});
	}

	/** Keeps the arena's crops as captured or as the bot left them, see {@link StaticCrops}. */
	public void reconcileCrops() {
		// While restoring, no crops have been captured for this arena yet.
		if (!restoring) {
			crops.reconcile(level);
		}
	}

	/** Ends the session, telling the owner it ended. */
	public void end(boolean teleportHome) {
		end(teleportHome, ENDED_KEY);
	}

	/** Ends the session: the owner is told {@code messageKey} with the title, the slot is freed. */
	public void end(boolean teleportHome, String messageKey) {
		// Stopped first, so no pending verdict concludes after the session ends.
		stopJudging(State.FINISHED);
		markers.clear();
		ServerPlayer player = online();
		if (player != null) {
			Compat.tell(player, Texts.translatable(messageKey, title));
			if (teleportHome) {
				goHome(player);
			}
		}
		// The slot is freed even when the owner is offline.
		ArenaSlots.of(level).release(owner);
		log("mission_closed", Map.of());
	}

	/**
	 * For a stopping server: a running program's ticks and unread input are saved on its bot,
	 * which restores nothing by itself until the session is restored.
	 */
	public void suspend() {
		// The run's ticks and unread input go onto the bot; state stays as it is and the pending
		// verdict is only cancelled.
		MissionRun current = run;
		if (state == State.RUNNING && current != null) {
			miner().ifPresent(bot -> bot.suspendRun(current.ticks(), LevelPlayerSession.unread(owner)));
		}
		if (verdict != null) {
			verdict.cancel(false);
		}
		markers.clear();
	}

	/** The owner is back: brought into the arena when elsewhere. */
	public void rejoin(ServerPlayer player) {
		// An owner already in this level is not moved, wherever they stand.
		if (!Levels.of(player).equals(level)) {
			enter(player);
		}
		Compat.tell(player, Texts.translatable(MissionSessions.RESUMED_KEY, title));
	}

	// Internals -------------------------------------------------------------------------------------

	/** Takes the saved bot back, its suspended run going on; without one the arena is rebuilt. */
	private void resume() {
		// The first bot in the slot's box owned by this owner counts as the saved one.
		MinerEntity saved = Compat.entities(level, MinerEntity.class, box,
			bot -> bot.owner().filter(owner::equals).isPresent()).stream().findFirst().orElse(null);
		// A missing or undecodable bot, or a missing terminal, means a rebuild instead.
		if (saved == null || saved.undecodable() || terminal().isEmpty()) {
			reset();
			// A reset waits for its owner to be online.
			restoring = miner().isEmpty();
			return;
		}
		restoring = false;
		adopt(saved);
		crops.capture(level, bounds);
		// The arena may hold an earlier run's work, so the next run rebuilds it.
		played = true;
		// The suspended run is cleared from the bot so it cannot be resumed twice, and the new run
		// goes on from its tick count.
		saved.run().ifPresent(suspended -> {
			LevelPlayerSession.preload(owner, suspended.stdin());
			saved.clearRun();
			MissionRun resumed = newRun(suspended.ticks());
			resumed.measure(saved.data().project().files(), saved.data().hardware());
			run = resumed;
			state = State.RUNNING;
			log("run_resumed", Map.of("ticks", suspended.ticks()));
		});
	}

	/** Records the judged run, tells the owner, and reports it. */
	private void conclude(MissionReport report) {
		boolean passed = report.succeeded();
		// The run ends even when the owner is offline; progress and the report need them online.
		stopJudging(passed ? State.FINISHED : State.PLAYING);
		log(passed ? "mission_passed" : "mission_failed", Map.of("ticks", report.statistics().ticks()));
		ServerPlayer player = online();
		if (player == null) {
			return;
		}
		ProgressStore store = ProgressStore.global();
		PlayerProgress progress = store.get(player);
		// A mission never judged before counts as zero attempts, not completed, with no stars.
		PlayerProgress.MissionRecord was = progress.missions().getOrDefault(mission.id(),
			new PlayerProgress.MissionRecord(0, false, Set.of()));
		// Completion and stars are never lost: completion is sticky, and stars are unioned in
		// sorted order.
		boolean completed = was.completed() || passed;
		Set<String> stars = new TreeSet<>(was.stars());
		stars.addAll(report.stars());
		Map<ContentId, PlayerProgress.MissionRecord> missions = new HashMap<>(progress.missions());
		// Attempts count the failed runs before the first pass.
		missions.put(mission.id(), new PlayerProgress.MissionRecord(
			completed ? was.attempts() : was.attempts() + 1, completed, stars));
		PlayerProgress updated = new PlayerProgress(missions, progress.session());
		store.set(player, updated);
		TelretraAdvancements.missions(player, updated, content()::mission);
		if (passed) {
			miner().ifPresent(MinerEntity::cheer);
		}
		ComponentMessages messages = ComponentMessages.forPlayer(player);
		// The reference goes only with a pass, and the Hint button only with a failure that still
		// has hints left.
		reporter.accept(player, ReportData.of(terminalAt.asLong(), mission, title, report,
			key -> messages.text(key, Map.of()), passed ? reference() : "",
			!passed && hintsShown < mission.hints().size()));
	}

	private void stopJudging(State next) {
		if (verdict != null) {
			// Cancelled without interrupting; the judging work just has its result ignored.
			verdict.cancel(false);
			verdict = null;
		}
		run = null;
		state = next;
	}

	private MissionRun newRun(long ticks) {
		return new MissionRun(mission, arena, content(), EditorProfiles.forModel(
			EditorProfiles.byId(mission.profile()), modelId()), ticks);
	}

	/** Claims the bot for the owner, bounds it to the arena and links the terminal to it. */
	private void adopt(MinerEntity bot) {
		miner = bot.uuid();
		bot.claim(owner, bounds);
		bot.setArenaBounds(bounds);
		bot.setModel(MissionRunner.modelOf(bot(), content().automata()));
		// Without a terminal, the bot is adopted but left unlinked.
		terminal().ifPresent(terminal -> {
			terminal.setProfile(mission.profile());
			terminal.link(bot.uuid());
		});
	}

	/**
	 * Puts the starter program alone into the freshly built terminal; a registered session's, so
	 * the mirror writes it into the mission's folder, where the player's saves go.
	 */
	void prepareTerminal() {
		TerminalBlockEntity terminal = terminal().orElseThrow(
			() -> new IllegalStateException("No terminal at " + terminalAt + " for arena " + arena.id()));
		// A missing or unreadable starter falls back to the template.
		String text = starter == null ? TerminalBlockEntity.TEMPLATE
			: read(starter).orElse(TerminalBlockEntity.TEMPLATE);
		// Replaces every file, leaving only the main file.
		terminal.replaceFiles(ProjectData.of(Map.of(TerminalBlockEntity.MAIN_FILE, text)));
		terminal.setProfile(mission.profile());
	}

	private Optional<TerminalBlockEntity> terminal() {
		return level.getBlockEntity(terminalAt) instanceof TerminalBlockEntity terminal
			? Optional.of(terminal) : Optional.empty();
	}

	/** Puts the player on the pad behind the terminal, facing the arena. */
	private void enter(ServerPlayer player) {
		// An arena without the bot's spawn faces north.
		Direction facing = arena.spawn(bot().spawn()).map(Arena.SpawnPoint::facing).orElse(Direction.NORTH);
		// The stand is one block behind the terminal. Facing east, value 1 gives yaw (90 + 180) %
		// 360 = 270, which looks east.
		BlockPos stand = ArenaBuilder.toLevel(origin, ArenaBuilder.terminalPosition(arena).towards(facing.opposite()));
		// Yaw 0 faces south and grows clockwise; directions count clockwise from north.
		player.teleportTo(level, stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5,
			(facing.value() * 90 + 180) % 360, 0.0F);
	}

	private void goHome(ServerPlayer player) {
		// A restored session has no home, so the owner goes to the overworld's spawn.
		if (homeLevel != null && home != null) {
			player.teleportTo(homeLevel, home.x(), home.y(), home.z(), player.getYRot(), player.getXRot());
		} else {
			Compat.sendToSpawn(player, server().overworld());
		}
	}

	/** The reference solution's text, from the first pack that provides the mission; "" without. */
	private String reference() {
		String solution = mission.solution();
		// The solution path resolves against the first providing pack's content root for the
		// mission's namespace; an unreadable file gives "".
		return solution == null ? "" : content().packs().stream()
			.filter(pack -> pack.missions().containsKey(mission.id()))
			.findFirst()
			.flatMap(pack -> read(pack.contentRoot(mission.id().namespace()).resolve(solution)))
			.orElse("");
	}

	private static Optional<String> read(Path file) {
		try {
			return Optional.of(Files.readString(file));
		} catch (IOException e) {
			// A read failure is only logged; callers fall back on an empty result.
			TelretraMod.LOGGER.warn("Cannot read {}: {}", file, e.getMessage());
			return Optional.empty();
		}
	}

	private Mission.Bot bot() {
		return mission.bots().getFirst();
	}

	/**
	 * Null while the owner is offline.
	 */
	private @Nullable ServerPlayer online() {
		return server().getPlayerList().getPlayer(owner);
	}

	private MinecraftServer server() {
		return level.getServer();
	}

	private LoadedContent content() {
		return LoadedContent.of(server());
	}

	private void log(String event, Map<String, ?> fields) {
		PlaytestLog.global().firstRun(LevelAutomata.tickOf(level), owner, mission.id(), event, fields);
	}
}
