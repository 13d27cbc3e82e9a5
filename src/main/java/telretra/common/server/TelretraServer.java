package telretra.common.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.LevelResource;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.arena.ArenaSlots;
import telretra.common.arena.TelretraArena;
import telretra.common.automaton.ExecutionUnitFactory;
import telretra.common.automaton.LevelAutomata;
import telretra.common.automaton.LevelPlayerSession;
import telretra.common.automaton.MinerEntity;
import telretra.common.config.TelretraConfig;
import telretra.common.content.BuiltinContent;
import telretra.common.content.LoadedContent;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.net.Payloads;
import telretra.common.net.ServerNet;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.MissionBoardBlock;
import telretra.common.progression.ProgressStore;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.progression.SkillTreeBlock;
import telretra.common.quest.QuestStore;
import telretra.common.quest.Quests;
import telretra.common.terminal.TerminalBlock;
import telretra.common.workshop.FirstJoin;
import telretra.compat.locale.ClientLocale;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;

/**
 * The server side, wired: {@link #installOpeners} connects the client-facing seams
 * to {@link ServerNet}, and the lifecycle hooks the entrypoints forward to each
 * delegate to the matching subsystems.
 */
public final class TelretraServer {

    /** The execution unit factory every program runs on. */
    public static final ExecutionUnitFactory UNITS = ExecutionUnitFactory.vm();

    /** The built-in resource pack's id. */
    public static final Identifier CORE_PACK = TelretraMod.id("telretra-core");
    /** Path of the built-in pack. */
    public static final String CORE_PACK_PATH = "resourcepacks/telretra-core";

    /** Loader paths, captured in {@link #initialize}: config, and the directory the game runs in. */
    private static Path configDir = Path.of("config");
    /**
     * These defaults apply only until initialize runs with the loader's paths.
     */
    private static Path gameDir = Path.of(".");

    private TelretraServer() {}

    /** Once, at mod init: remember the loader paths and wire the hooks. */
    public static void initialize(Path configDir, Path gameDir) {
        TelretraMod.initialize();
        TelretraServer.configDir = configDir;
        TelretraServer.gameDir = gameDir;
        // ServerNet is given the same factory that the automata tick and mirror compile use.
        ServerNet.setUnits(UNITS);
        installOpeners();
    }

    /** The game directory the loader booted in. */
    static Path gameDir() {
        return gameDir;
    }

    /**
     * Connect the client-facing seams to ServerNet: editor openers for terminals and
     * miners, mission reports, skill tree and mission board screens, console lines and
     * black boxes.
     */
    public static void installOpeners() {
        // Terminal block opens the editor on its main file.
        TerminalBlock.setOpener((player, terminal) -> ServerNet.openEditor(player, terminal, "main.c"));
        // Right-click on a miner.
        MinerEntity.setOpener(ServerNet::openEditor);
        // Player specific result.
        MissionSession.setReporter((player, data) -> ServerNet.send(player, new Payloads.MissionReport(data)));
        // Skill tree block.
        SkillTreeBlock.setOpener(ServerNet::openSkillTree);
        // Mission board block.
        MissionBoardBlock.setOpener((player, pos) -> ServerNet.openBoard(player));
        // Each console line is delivered to the player live.
        LevelPlayerSession.setConsoleSink((player, line) -> ServerNet.sendConsole(player, line.text(), line.stderr()));
        // Black box data goes to the player's editor.
        MinerEntity.setBlackBoxSender(ServerNet::sendBlackBox);
    }

    /** The creative tab's contents, in order. */
    public static void fillCreativeTab(Consumer<ItemLike> output) {
        output.accept(TelretraContent.TERMINAL_ITEM);
        output.accept(TelretraContent.PROGRAM_DISK);
        output.accept(TelretraContent.MINER_EGG);
        output.accept(TelretraContent.BUILDER_EGG);
        output.accept(TelretraContent.FARMER_EGG);
        output.accept(TelretraContent.MINER_ITEM);
        output.accept(TelretraContent.BUILDER_ITEM);
        output.accept(TelretraContent.FARMER_ITEM);
        output.accept(TelretraContent.BUILDER_MODULE);
        output.accept(TelretraContent.FARMER_MODULE);
        TelretraContent.UPGRADES.forEach(output);
        output.accept(TelretraContent.SKILL_TREE_ITEM);
        output.accept(TelretraContent.MISSION_BOARD_ITEM);
        output.accept(TelretraContent.CODEX_ITEM);
        output.accept(TelretraContent.WORKSHOP_BEACON_ITEM);
        output.accept(TelretraContent.SCREEN_ITEM);
        output.accept(TelretraContent.CONSTRUCTION_BEACON_ITEM);
        output.accept(CodeScrolls.ITEM);
    }

    /** {@code SERVER_STARTING}: config first, then content. */
    public static void starting(MinecraftServer server) {
        // Config is installed before content loads, so later steps read the current config.
        loadConfig();
        reloadContent(server);
    }

    /**
     * Load {@code config/telretra-server.properties} and install it as the current config;
     * starts the playtest log when the config names a path for it.
     */
    public static TelretraConfig loadConfig() {
        TelretraConfig config = TelretraConfig.load(configDir.resolve("telretra-server.properties"));
        TelretraConfig.install(config);
        // An empty path means no playtest log; a non-empty path is resolved against the game
        // directory.
        if (!config.playtestLogPath().isEmpty()) {
            PlaytestLog.start(gameDir.resolve(config.playtestLogPath()), config.playtestLogMaxBytes());
        }
        return config;
    }

    /**
     * Reload the built-in content and the world's datapack content together through
     * {@link LoadedContent#reload}.
     */
    public static LoadedContent reloadContent(MinecraftServer server) {
        // Built-in content and world datapacks reload as one set; a missing built-in pack throws
        // from contentRoots.
        return LoadedContent.reload(server, contentRoots(BuiltinContent.root(), server.getWorldPath(LevelResource.DATAPACK_DIR)));
    }

    /**
     * The content roots: the built-in pack first, then the world's pack roots.
     * Throws when the built-in pack is missing.
     */
    static List<Path> contentRoots(Optional<Path> builtin, Path worldDatapacks) {
        List<Path> roots = new ArrayList<>();
        // The built-in root is always first, ahead of any world pack roots.
        roots.add(builtin.orElseThrow(() -> new IllegalStateException(
                "The built-in pack " + CORE_PACK_PATH + " is missing")));
        roots.addAll(LoadedContent.worldPackRoots(worldDatapacks));
        return roots;
    }

    /** {@code SERVER_STARTED}: open the world's disk mirror. */
    public static void started(MinecraftServer server) {
        MirrorHooks.started(server);
    }

    /** {@code END_SERVER_TICK}: tick the mirror, then end the automata's server tick. */
    public static void tickServer(MinecraftServer server) {
        // The mirror ticks before the automata end their server tick.
        MirrorHooks.tick(server);
        LevelAutomata.endServerTick(server);
    }

    /**
     * One level's tick: reconcile mission sessions with the level, tick the level's
     * automata, then tick the sessions.
     */
    public static void tickLevel(ServerLevel level) {
        MissionSessions sessions = MissionSessions.of(level.getServer());
        // Sessions are reconciled with the level before the automata tick, and ticked after them.
        sessions.reconcile(level);
        LevelAutomata.of(level, UNITS).tick();
        sessions.tickLevel(level);
    }

    /** {@code SERVER_STOPPING}: stop the mirror, shut down mission sessions and arena slots. */
    public static void stopping(MinecraftServer server) {
        MirrorHooks.stopping(server);
        // Mission sessions shut down before arena slots, after the mirror stops.
        MissionSessions.shutdown(server);
        ArenaSlots.shutdown(server);
    }

    /** {@code SERVER_STOPPED}: shut down the automata, stop the playtest log and forget the loaded content. */
    public static void stopped(MinecraftServer server) {
        // The loaded content is forgotten last, after automata and the playtest log are stopped.
        LevelAutomata.shutdown(server);
        PlaytestLog.stop();
        LoadedContent.forget(server);
    }

    /** {@code PLAY_JOIN}: sync the scroll library, rejoin any session, then send progress, quests and advancements. */
    public static void joined(ServerPlayer player, MinecraftServer server) {
        // The scroll library is synced before the session rejoin and the other syncs.
        CodeScrolls.sync(player);
        onJoin(player, server);
        ServerNet.sendProgress(player, ProgressStore.global().get(player));
        QuestStore.global().joined(player);
        // Advancements are checked against the learned snippet ids and the loaded missions.
        TelretraAdvancements.joined(player, CodeScrolls.learned(player), LoadedContent.of(server)::mission);
        FirstJoin.onJoin(player, server);
    }

    /** {@code PLAY_DISCONNECT}: mark the editor closed, then clean up after the player. */
    public static void left(ServerPlayer player, MinecraftServer server) {
        // The editor is marked closed before the per-player cleanup.
        LevelPlayerSession.setEditorOpen(player.getUUID(), false);
        onDisconnect(player, server);
    }

    /**
     * A player left: forget their per-player state, and clear their level session
     * unless they still have a mission session.
     */
    public static void onDisconnect(ServerPlayer player, MinecraftServer server) {
        ServerNet.forgetHub(player.getUUID());
        // The quest tracker is dropped on disconnect.
        Quests.forget(player.getUUID());
        ClientLocale.left(player);
        // A player who still has a mission session keeps their level session so they can rejoin.
        if (MissionSessions.of(server).of(player).isEmpty()) {
            LevelPlayerSession.clear(player.getUUID());
        }
    }

    /**
     * A player joined: rejoin their mission session if there is one, otherwise make
     * sure they are not left in the arena.
     */
    public static void onJoin(ServerPlayer player, MinecraftServer server) {
        // A successful rejoin skips the arena check.
        if (MissionSessions.of(server).rejoin(player)) return;
        leaveArenaWithoutSession(player, server);
    }

    /** A player in the arena with no mission session is sent to the overworld spawn. */
    static void leaveArenaWithoutSession(ServerPlayer player, net.minecraft.server.MinecraftServer server) {
        // Only a player standing in the arena with no mission session is sent to the overworld
        // spawn.
        if (Levels.of(player).dimension().equals(TelretraArena.key())
                && MissionSessions.of(server).of(player).isEmpty()) {
            Compat.sendToSpawn(player, server.overworld());
        }
    }
}
