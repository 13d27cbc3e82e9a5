package telretra.common.net;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.arena.TelretraArena;
import telretra.common.automaton.ExecutionUnitFactory;
import telretra.common.automaton.LevelAutomata;
import telretra.common.automaton.LevelPlayerSession;
import telretra.common.automaton.MinerEntity;
import telretra.common.config.TelretraConfig;
import telretra.common.content.LoadedContent;
import telretra.common.debug.BlackBoxData;
import telretra.common.debug.DebugOp;
import telretra.common.i18n.ComponentMessages;
import telretra.common.mirror.MirrorSync;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.BoardData;
import telretra.common.progression.ProgressStore;
import telretra.common.progression.ProgressSyncData;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.quest.QuestState;
import telretra.common.terminal.EditorProfiles;
import telretra.common.terminal.FileOperations;
import telretra.common.terminal.Markers;
import telretra.common.terminal.ProgramCompiler;
import telretra.common.terminal.ProgramDisk;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;
import telretra.content.compile.ProgramCompilation;
import telretra.content.model.Mission;
import telretra.content.progression.PlayerProgress;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;

/**
 * The server-side game operations incoming payloads dispatch to.
 *
 * <p>The arguments a packet hands over are sender-controlled and are re-validated here rather than
 * trusted from the client.
 *
 * <p>An installed {@link Sender} carries outgoing payloads across the wire; everything here
 * operates on the in-process object.
 */
public final class ServerNet {

    /** Sends a payload of the given type to one player. */
    @FunctionalInterface
    public interface Sender {
        void send(ServerPlayer player, PayloadType<?> type, Object payload);
    }

    public static final String NO_MINER_KEY = "ui.telretra.terminal.no_miner";
    public static final String NO_MISSION_KEY = "ui.telretra.terminal.no_mission";
    public static final String COMPILED_KEY = "ui.telretra.terminal.compiled";
    public static final String STARTED_KEY = "ui.telretra.terminal.started";
    public static final String STOPPED_KEY = "ui.telretra.terminal.stopped";
    public static final String NOT_YOURS_KEY = "ui.telretra.terminal.not_yours";
    public static final String NOT_OWNER_KEY = "ui.telretra.terminal.not_owner";
    public static final String NO_BOX_KEY = "ui.telretra.terminal.no_box";
    public static final String LOCKED_KEY = "ui.telretra.board.locked";
    public static final String FILE_REFUSED_KEY = "ui.telretra.terminal.file_refused";
    public static final String DATA_UNREADABLE_KEY = "ui.telretra.terminal.data_unreadable";

    /** Players who opened the agent hub since their session last ended ({@link #hubOpened}). */
    private static final Set<UUID> HUB_LOGGED = ConcurrentHashMap.newKeySet();

    /**
     * The default sender only logs, so sends made before setSender are lost, not queued.
     */
    private static Sender sender = (player, type, payload) ->
            TelretraMod.LOGGER.warn("No packet sender installed; {} to {} dropped", type.id(), player);

    private static ExecutionUnitFactory units = ExecutionUnitFactory.vm();

    private ServerNet() {
    }

    /** Installs the networked sender; until then every send is logged and dropped. */
    public static void setSender(Sender newSender) {
        sender = newSender;
    }

    /** Replaces the factory that runs programs started outside a mission session. */
    public static void setUnits(ExecutionUnitFactory newUnits) {
        units = newUnits;
    }

    public static ExecutionUnitFactory units() {
        return units;
    }

    /** Sends one clientbound payload, typed by its record class. */
    public static void send(ServerPlayer player, Object payload) {
        sender.send(player, Payloads.of(payload), payload);
    }

    /**
     * Runs an action against the terminal at {@code pos} after the same checks the GUI applies on
     * open: the block is loaded, within reach and accessible to the player.
     */
    public static void onTerminal(ServerPlayer player, BlockPos pos, Consumer<TerminalBlockEntity> action) {
        TerminalBlockEntity terminal = reachableTerminal(player, pos);
        if (terminal != null) {
            action.accept(terminal);
        }
    }

    /** A line the player submitted from the console, queued to arrive with their next read. */
    public static void offerLine(ServerPlayer player, String line) {
        LevelPlayerSession.offer(player.getUUID(), line);
    }

    /** Records whether the player's editor is on screen. */
    public static void editorState(ServerPlayer player, boolean open) {
        LevelPlayerSession.setEditorOpen(player.getUUID(), open);
    }

    /** Hands the mirror sync a backup of one terminal file, when the server has one. */
    public static void mirrorBackup(ServerPlayer player, TerminalBlockEntity terminal, String path) {
        MirrorSync.of(Levels.of(player).getServer()).ifPresent(sync -> sync.backup(terminal, path));
    }

    /** Save, then — if the write took — compile, and run on success. */
    public static void saveAndCompile(ServerPlayer player, TerminalBlockEntity terminal,
            String path, String text, boolean run) {
        if (save(player, terminal, path, text)) {
            // The compile always starts from main.c, whichever file was saved.
            compile(player, terminal, "main.c", run, units);
        }
    }

    /**
     * A debugger command from the Debug panel. The miner is resolved and checked; refusals reuse
     * their messages. A valid request counts into the playtest log.
     */
    public static void debugControl(ServerPlayer player, TerminalBlockEntity terminal,
            DebugOp op, String path, int line) {
        // A missing session is fine here: controllable falls back to the terminal's bound miner.
        var session = session(player, terminal).orElse(null);
        MinerEntity miner = controllable(player, terminal, session);
        if (miner == null) {
            return;
        }
        miner.debugControl(op, path, line);
        PlaytestLog.global().debug(LevelAutomata.tickOf(Levels.of(player)), player.getUUID(),
                session == null ? null : session.mission().id(), op);
    }

    /** Hands the client its deployed miner's current black-box sample (read-only telemetry). */
    public static void sendBlackBox(ServerPlayer player, BlackBoxData box) {
        send(player, new Payloads.BlackBox(box));
    }

    /**
     * Streams program output to the Runtime panel, chunked at 32767 chars without splitting a
     * surrogate pair.
     */
    public static void sendConsole(ServerPlayer player, String text, boolean stderr) {
        // Walks the text in slices of at most 32767 chars; empty text sends nothing at all, since
        // the loop never enters.
        for (int start = 0; start < text.length(); ) {
            int end = Math.min(text.length(), start + Wire.MAX_STRING);
            // A slice ending on a high surrogate is cut one char short, so the pair moves whole
            // into the next slice. Example: 40000 chars with a high surrogate at index 32766 send
            // 32766, then 7234.
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
                end--;
            }
            send(player, new Payloads.ConsoleText(text.substring(start, end), stderr));
            start = end;
        }
    }

    /** Tells the client where its progress stands. */
    public static void sendProgress(ServerPlayer player, PlayerProgress progress) {
        send(player, new Payloads.ProgressSync(ProgressSyncData.of(
                LoadedContent.of(Levels.of(player).getServer()).missionOrder(), progress,
                TelretraConfig.current().storyEnabled(), TelretraConfig.current().blocksEnabled())));
    }

    /** Sends the client its finished quests and codex entries. */
    public static void sendQuests(ServerPlayer player, QuestState state) {
        send(player, new Payloads.QuestSync(List.copyOf(state.done()), List.copyOf(state.codex())));
    }

    /** Sends the client the library entries it has learned. */
    public static void sendLibrarySync(ServerPlayer player, List<String> learned) {
        send(player, new Payloads.LibrarySync(learned));
    }

    /** This player's progress rendered as the board the terminal's menu shows. */
    public static BoardData board(ServerPlayer player) {
        // Board labels are resolved in the player's own locale.
        ComponentMessages messages = ComponentMessages.forPlayer(player);
        return BoardData.of(LoadedContent.of(Levels.of(player).getServer()).missionOrder(),
                ProgressStore.global().get(player), key -> messages.text(key, Map.of()));
    }

    /** Opens the skill tree screen. */
    public static void openSkillTree(ServerPlayer player) {
        send(player, new Payloads.OpenSkillTree());
    }

    /**
     * Opens the terminal's mission board, unless story mode is disabled.
     *
     * @return the snapshot sent, when anything was opened
     */
    public static Optional<BoardData> openBoard(ServerPlayer player) {
        if (!TelretraConfig.current().storyEnabled()) {
            Compat.tell(player, Texts.translatable("ui.telretra.mission.story_disabled"));
            return Optional.empty();
        }
        BoardData board = board(player);
        send(player, new Payloads.OpenBoard(board));
        return Optional.of(board);
    }

    /**
     * Logs this player entering the hub in the playtest log. Only the first access per session
     * counts. Returns true when the access was counted.
     */
    public static boolean hubOpened(ServerPlayer player) {
        // Set.add returns false for a UUID already present, so repeat opens are neither logged nor
        // counted until forgetHub.
        if (!HUB_LOGGED.add(player.getUUID())) {
            return false;
        }
        PlaytestLog.global().hubOpened(LevelAutomata.tickOf(Levels.of(player)), player.getUUID());
        return true;
    }

    /** Forgets a session when the player leaves it, so the next hub access counts again. */
    public static void forgetHub(UUID player) {
        HUB_LOGGED.remove(player);
    }

    /** Starts a mission from the board in the arena level, if the arena exists. */
    public static Optional<MissionSession> startMission(ServerPlayer player, String missionId) {
        Optional<ServerLevel> arena = TelretraArena.level(Levels.of(player).getServer());
        if (arena.isEmpty()) {
            Compat.tell(player, Texts.translatable("ui.telretra.mission.no_arena"));
            return Optional.empty();
        }
        return startMission(player, missionId, arena.get());
    }

    /** Starts a mission on the given level. */
    public static Optional<MissionSession> startMission(ServerPlayer player, String missionId,
            ServerLevel level) {
        if (!player.isAlive()) {
            return Optional.empty();
        }
        ContentId id;
        try {
            id = ContentId.parse(missionId);
        } catch (IllegalArgumentException e) {
            Compat.tell(player, Texts.translatable("ui.telretra.mission.unknown", missionId));
            return Optional.empty();
        }
        LoadedContent content = LoadedContent.of(Levels.of(player).getServer());
        Optional<Mission> mission = content.mission(id);
        if (mission.isEmpty()) {
            Compat.tell(player, Texts.translatable("ui.telretra.mission.unknown", missionId));
            return Optional.empty();
        }
        // The server re-checks availability rather than trusting the client.
        if (!content.missionOrder().available(ProgressStore.global().get(player), mission.get())) {
            Compat.tell(player, Texts.translatable("ui.telretra.board.locked"));
            return Optional.empty();
        }
        MissionSessions sessions = MissionSessions.of(Levels.of(player).getServer());
        // A finished session is ended before the new one starts.
        if (sessions.of(player).filter(s -> s.state() == MissionSession.State.FINISHED).isPresent()) {
            sessions.end(player.getUUID(), true);
        }
        return sessions.start(player, id, level);
    }

    /** Reveals the next hint for the player's mission. */
    public static void revealHint(ServerPlayer player, BlockPos terminal) {
        MissionSessions.of(Levels.of(player).getServer()).of(player)
                // only for the session's own terminal
                .filter(session -> session.owns(session.level(), terminal))
                .ifPresent(MissionSession::revealHint);
    }

    /** Saves one file. */
    public static boolean save(ServerPlayer player, TerminalBlockEntity terminal, String path,
            String text) {
        // A project whose saved data could not be decoded refuses writes.
        if (terminal.projectKeptRaw()) {
            Compat.tell(player, Texts.translatable(DATA_UNREADABLE_KEY));
            return false;
        }
        // A refusal is reported to the player, never a truncated or bypassed save.
        Optional<FileOperations.Refusal> refused = FileOperations.refuseWrite(terminal.files().keySet(),
                path, text.length(), TelretraConfig.current());
        if (refused.isPresent()) {
            Compat.tell(player, Texts.translatable(refused.get().key(), refused.get().arguments().toArray()));
            return false;
        }
        return terminal.write(path, text);
    }

    /**
     * Applies one file operation requested from the editor and tells the client what changed
     * so its open buffers follow. Preconditions are enforced again here rather than trusted.
     */
    public static void fileOperation(ServerPlayer player, TerminalBlockEntity terminal,
            Payloads.FileOperation.Op op, String path, String to) {
        BlockPos pos = terminal.getBlockPos();
        if (terminal.projectKeptRaw()) {
            Compat.tell(player, Texts.translatable(DATA_UNREADABLE_KEY));
            return;
        }
        // Refuse before touching persisted state.
        if (op == Payloads.FileOperation.Op.CREATE
                && FileOperations.refuseCreate(terminal.files().keySet(), path).isPresent()) {
            Compat.tell(player, Texts.translatable(FILE_REFUSED_KEY, path));
            return;
        }
        // CREATE goes through save, so it gets the same write refusals and size limits as any
        // save. RENAME and DELETE only get what the terminal itself checks.
        boolean applied = switch (op) {
            case CREATE -> save(player, terminal, path, "");
            case RENAME -> terminal.rename(path, to);
            case DELETE -> terminal.delete(path);
        };

        if (!applied) {
            // A failed CREATE has already been reported inside save, so only the other operations
            // add the generic refusal here.
            if (op != Payloads.FileOperation.Op.CREATE) {
                Compat.tell(player, Texts.translatable(FILE_REFUSED_KEY, path));
            }
            return;
        }
        switch (op) {
            case CREATE -> send(player, new Payloads.FileChanged(pos, path, ""));
            case RENAME -> {
                // A rename reaches the client as a removal of the old path plus a full copy of the
                // new one, so any buffer open on the old name is closed.
                send(player, new Payloads.FileRemoved(pos, path));
                send(player, new Payloads.FileChanged(pos, to, terminal.text(to)));
            }
            case DELETE -> send(player, new Payloads.FileRemoved(pos, path));
        }
    }

    /** Routes a run/stop/pause/step/reset from the miner console. */
    public static void control(ServerPlayer player, TerminalBlockEntity terminal,
            Payloads.RunControl.Command command, ExecutionUnitFactory runOn) {
        var session = session(player, terminal).orElse(null);
        switch (command) {
            case RUN -> {
                // A miner that is still active is never recompiled; a paused one is resumed.
                MinerEntity miner = linked(player, terminal, session);
                // A miner in a terminal state counts as absent here, so RUN compiles and starts it
                // again. A live miner that is not paused is left running untouched.
                if (miner != null && !miner.data().state().isTerminal()) {
                    // Resuming requires that the player may command the miner.
                    if (miner.paused() && controllable(player, terminal, session) != null) {
                        miner.resume();
                    }
                } else {
                    compile(player, terminal, "main.c", true, runOn);
                }
            }
            case STOP -> stop(player, terminal);
            case PAUSE, STEP -> {
                MinerEntity miner = controllable(player, terminal, session);
                if (miner != null) {
                    if (command == Payloads.RunControl.Command.PAUSE) {
                        miner.pause();
                    } else {
                        miner.requestStep();
                    }
                }
            }
            case RESET -> {
                if (session == null) {
                    Compat.tell(player, Texts.translatable(NO_MISSION_KEY));
                } else {
                    session.reset();
                }
            }
        }
    }

    /** Opens the editor on one of the terminal's files. */
    public static boolean openEditor(ServerPlayer player, TerminalBlockEntity terminal, String path) {
        Optional<Payloads.OpenEditor> editor = editorFor(player, terminal, path);
        editor.ifPresent(payload -> send(player, payload));
        return editor.isPresent();
    }

    /** Opens the editor for the given miner. */
    public static boolean openEditor(ServerPlayer player, MinerEntity miner) {
        Optional<Payloads.OpenEditor> editor = editorFor(player, miner);
        editor.ifPresent(payload -> send(player, payload));
        return editor.isPresent();
    }

    /** Builds the editor payload for one terminal, if the player may access it. */
    public static Optional<Payloads.OpenEditor> editorFor(ServerPlayer player,
            TerminalBlockEntity terminal, String path) {
        if (!accessible(player, terminal)) {
            return Optional.empty();
        }
        MissionSession session = session(player, terminal).orElse(null);
        MinerEntity miner = linked(player, terminal, session);
        if (miner != null) {
            // Adopt before serializing the terminal's files.
            ProgramDisk.adopt(player, terminal, miner);
        }
        return Optional.of(new Payloads.OpenEditor(terminal.getBlockPos(), path, terminal.files(),
                terminal.profile(), session == null ? "" : session.modelId(),
                miner == null ? -1 : miner.entityId()));
    }

    /**
     * The editor for a miner: through its terminal when it has one, otherwise on the miner's own
     * project under the sandbox profile.
     */
    public static Optional<Payloads.OpenEditor> editorFor(ServerPlayer player, MinerEntity miner) {
        Optional<TerminalBlockEntity> terminal =
                TerminalBlockEntity.forMiner(Levels.of(player), miner, player.getUUID());
        if (terminal.isPresent()) {
            return editorFor(player, terminal.get(), "main.c");
        }
        // This ownership check applies only without a terminal. Through a terminal, accessible
        // does the checking.
        if (!miner.canControl(player.getUUID())) {
            Compat.tell(player, Texts.translatable(NOT_OWNER_KEY));
            return Optional.empty();
        }
        return Optional.of(new Payloads.OpenEditor(miner.blockPos(), "main.c",
                miner.data().project().files(), Profiles.SANDBOX.id(), "",
                miner.entityId()));
    }

    private static boolean accessible(ServerPlayer player, TerminalBlockEntity terminal) {
        if (foreign(player, terminal)) {
            return false;
        }
        MinerEntity miner = linked(player, terminal, session(player, terminal).orElse(null));
        if (miner != null && !miner.canControl(player.getUUID())) {
            Compat.tell(player, Texts.translatable(NOT_OWNER_KEY));
            return false;
        }
        return true;
    }

    private static Optional<MissionSession> session(ServerPlayer player, TerminalBlockEntity terminal) {
        return MissionSessions.of(Levels.of(player).getServer()).of(player)
                // only the player's session that owns this terminal
                .filter(session -> session.owns(terminal));
    }

    /**
     * The miner answering this terminal right now: the session's, or the terminal's bound miner
     * when no mission governs. {@code null} when there is none.
     */
    private static @Nullable MinerEntity linked(ServerPlayer player, TerminalBlockEntity terminal,
            @Nullable MissionSession session) {
        // With a session, only the session's miner counts, never the terminal's bound one.
        return session != null ? session.miner().orElse(null)
                : terminal.boundMiner(Levels.of(player), player.getUUID()).orElse(null);
    }

    /** The linked miner when it exists and the player may command it, telling the refusal otherwise. */
    private static @Nullable MinerEntity controllable(ServerPlayer player, TerminalBlockEntity terminal,
            @Nullable MissionSession session) {
        MinerEntity miner = linked(player, terminal, session);
        if (miner == null) {
            Compat.tell(player, Texts.translatable(NO_MINER_KEY));
        } else if (!miner.canControl(player.getUUID())) {
            Compat.tell(player, Texts.translatable(NOT_OWNER_KEY));
        } else {
            return miner;
        }
        return null;
    }

    private static boolean foreign(ServerPlayer player, TerminalBlockEntity terminal) {
        // Refused only when another player's session owns the terminal; a terminal owned by no
        // session passes.
        boolean foreign = MissionSessions.of(Levels.of(player).getServer())
                .ownerOf(terminal)
                .filter(session -> !session.owner().equals(player.getUUID()))
                .isPresent();
        if (foreign) {
            Compat.tell(player, Texts.translatable(NOT_YOURS_KEY));
        }
        return foreign;
    }

    /** The payload a report becomes on the wire. */
    public static Payloads.Diagnostics diagnostics(ProgramCompilation.Report report, String path) {
        return new Payloads.Diagnostics(report.success(), path, Markers.of(report, path));
    }

    /**
     * Compiles (and optionally runs) the whole project under the terminal's profile, narrowed by
     * the mission's model or the bound miner's kits.
     */
    public static ProgramCompilation.Report compile(ServerPlayer player, TerminalBlockEntity terminal,
            String main, boolean run, ExecutionUnitFactory runOn) {
        // A project whose saved data could not be decoded is not compiled.
        if (terminal.projectKeptRaw()) {
            Compat.tell(player, Texts.translatable(DATA_UNREADABLE_KEY));
            return new ProgramCompilation.Report(false, List.of());
        }
        MissionSession session = session(player, terminal).orElse(null);
        // A mission narrows the profile by its model; otherwise the bound miner's kits do.
        LanguageProfile base = EditorProfiles.byId(terminal.profile());
        // The bound miner is looked up only when no session governs, because the session's model
        // takes precedence over kits.
        MinerEntity bound = session == null ? linked(player, terminal, null) : null;
        LanguageProfile profile = session != null
                ? EditorProfiles.forModel(base, session.modelId())
                : bound != null ? EditorProfiles.forKits(base, bound.kits()) : base;
        ProgramCompilation.Report report = ProgramCompiler.compile(terminal.files(), main,
                ComponentMessages.locale(player), profile);
        // Diagnostics go to chat as rendered text; markers ride along for the editor's gutter.
        for (String rendered : report.rendered()) {
            Compat.tell(player, Texts.literal(rendered));
        }
        // Diagnostics are sent for every file even on success, so each tab's gutter clears old markers.
        terminal.files().keySet().forEach(path -> send(player, diagnostics(report, path)));
        // The success line only when there is nothing else to report.
        if (report.success() && report.entries().isEmpty()) {
            Compat.tell(player, Texts.translatable(COMPILED_KEY));
        }
        TelretraAdvancements.fire(player, report.success() ? "compiled" : "compile_error", 1);
        if (session != null) {
            session.onCompiled(report);
        }
        if (run && report.success()) {
            if (session != null) {
                // beforeRun fires before the miner is resolved, so it runs even when control is
                // refused below.
                session.beforeRun();
            }
            // A session runs on its own execution units; otherwise on the caller's.
            MinerEntity miner = controllable(player, terminal, session);
            // The session's units always win over runOn when a session governs.
            if (miner != null && miner.start(terminal.files(), player.getUUID(),
                    session != null ? session.units() : runOn)) {
                Compat.tell(player, Texts.translatable(STARTED_KEY));
                TelretraAdvancements.started(player, terminal.files().getOrDefault("main.c", ""));
                if (session != null) {
                    session.onRunStarted();
                }
            }
        }
        return report;
    }

    /** Stops the linked miner, notifying the session when there is one. */
    public static void stop(ServerPlayer player, TerminalBlockEntity terminal) {
        var session = session(player, terminal).orElse(null);
        MinerEntity miner = controllable(player, terminal, session);
        if (miner == null || miner.data().state().isTerminal()) {
            return;
        }
        // Without a session the player is told before the miner stops. With one, the session hears
        // of the stop first.
        if (session == null) {
            Compat.tell(player, Texts.translatable(STOPPED_KEY));
            miner.stop();
            return;
        }
        miner.stop();
        session.onStopped();
        Compat.tell(player, Texts.translatable(STOPPED_KEY));
    }

    /**
     * Resolves a client-supplied position to a terminal the player may touch, or {@code null}.
     * Mirrors the checks the GUI applies on open, so the server does not trust the client.
     */
    public static @Nullable TerminalBlockEntity reachableTerminal(ServerPlayer player, BlockPos pos) {
        if (!Levels.of(player).isLoaded(pos)
                || !(Levels.of(player).getBlockEntity(pos) instanceof TerminalBlockEntity terminal)) {
            return null;
        }
        // Reach is tested only after the block entity is known to be a terminal, because the miner
        // fallback needs that terminal.
        if (!Compat.reachesBlock(player, pos, 1.0)) {
            // Out of reach of the terminal itself, the player may still be within reach of its miner.
            MinerEntity miner = linked(player, terminal, session(player, terminal).orElse(null));
            if (miner == null || !miner.reaches(player, 1.0)) {
                return null;
            }
        }
        // Access is checked last, and it tells the player on refusal; an unloaded or out-of-reach
        // position is refused silently.
        return accessible(player, terminal) ? terminal : null;
    }
}
