package telretra.common.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import telretra.common.TelretraMod;
import telretra.common.automaton.ExecutionUnitFactory;
import telretra.common.automaton.MinerEntity;
import telretra.common.config.TelretraConfig;
import telretra.common.mirror.MirrorActivation;
import telretra.common.mirror.MirrorSync;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.net.Payloads;
import telretra.common.net.ServerNet;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.content.compile.ProgramCompilation;
import telretra.lang.mirror.MirrorPaths;

/**
 * The disk mirror's binding to the live server: starting, ticking and stopping
 * {@link MirrorSync}, and delivering its changes to the right player.
 */
public final class MirrorHooks {
    /** Told after a disk change reloads a terminal: {0}=the path, {1}=the report's entry count. */
    public static final String RELOADED_KEY = "ui.telretra.mirror.reloaded";

    private MirrorHooks() {}

    /** The server has started: start the mirror (config permitting). */
    static void started(MinecraftServer server) {
        // When the mirror is not enabled at start, no sync exists, so later ticks and stopping do
        // nothing.
        if (!enabled(server)) {
            return;
        }
        start(server, TelretraServer.UNITS);
    }

    /** The server is stopping: stop the mirror. */
    static void stopping(MinecraftServer server) {
        MirrorSync.of(server).ifPresent(MirrorSync::stop);
    }

    /** The tick seam. Re-checks {@link #enabled} so opening the world to LAN stops the mirror. */
    static void tick(MinecraftServer server) {
        // tick runs only while a sync exists; once it is stopped here, later ticks depend on
        // whether MirrorSync.of still finds it.
        MirrorSync.of(server).ifPresent(sync -> {
            if (enabled(server)) {
                sync.tick(server.getTickCount());
            } else {
                sync.stop(); // the world is no longer solo
                TelretraMod.LOGGER.info("Disk mirror stopped: the world is no longer solo");
            }
        });
    }

    /**
     * Whether the mirror may run at all, decided by {@link MirrorActivation} from whether
     * this is an integrated singleplayer server, whether the world is published, and the
     * server config.
     */
    public static boolean enabled(MinecraftServer server) {
        // The first argument is true only for an integrated server that is running singleplayer; a
        // dedicated server always passes false.
        return MirrorActivation.enabled(
                !server.isDedicatedServer() && server.isSingleplayer(),
                server.isPublished(),
                TelretraConfig.current().mirrorEnabled());
    }

    /**
     * The world's mirror root: {@code <game dir>/telretra/<world-folder>/}, with the world
     * folder name sanitised.
     */
    public static Path root(MinecraftServer server) {
        Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        // String.valueOf turns a path with no file name (a filesystem root) into the text "null"
        // rather than throwing.
        String name = String.valueOf(world.getFileName());
        return TelretraServer.gameDir().resolve("telretra").resolve(MirrorPaths.sanitize(name));
    }

    private static void start(MinecraftServer server, ExecutionUnitFactory units) {
        // An IOException while starting leaves the mirror off for this run and the server keeps
        // going.
        try {
            MirrorSync sync = MirrorSync.start(server, root(server), listener(server, units));
            TelretraMod.LOGGER.info("Disk mirror at {}", sync.root());
        } catch (IOException e) {
            // Mirror off this run, server stays whole.
            TelretraMod.LOGGER.warn("Disk mirror off: {}", e.getMessage());
        }
    }

    /**
     * The player a disk-sourced change goes to: the owner of the terminal's mission
     * session, else the bound miner's owner, else the singleplayer owner. Empty when
     * nobody resolves or that player is not online.
     */
    public static Optional<ServerPlayer> target(MinecraftServer server, TerminalBlockEntity terminal) {
        // The owner is resolved in priority order: mission session owner, then the bound miner's
        // owner (only when the terminal sits in a ServerLevel), then the singleplayer owner.
        Optional<UUID> owner = MissionSessions.of(server).ownerOf(terminal).map(MissionSession::owner);
        if (owner.isEmpty() && terminal.getLevel() instanceof ServerLevel level) {
            owner = terminal.boundMiner(level).flatMap(MinerEntity::owner);
        }
        if (owner.isEmpty()) {
            owner = Compat.singleplayerOwner(server);
        }
        // An owner id with no matching online player maps to empty, so the change goes to nobody.
        return owner.map(id -> server.getPlayerList().getPlayer(id));
    }

    /** The live-server half of the loop: editor refresh, private compile, private message. */
    public static MirrorSync.Listener listener(MinecraftServer server, ExecutionUnitFactory units) {
        return new MirrorSync.Listener() {
            @Override
            public void fileChanged(TerminalBlockEntity terminal, String path, String text) {
                target(server, terminal).ifPresent(player -> {
                    // Push the text to the editor first, then recompile for that player.
                    ServerNet.send(player, new Payloads.FileChanged(terminal.getBlockPos(), path, text));
                    // The recompile always targets "main.c", whichever path changed on disk.
                    ProgramCompilation.Report report = ServerNet.compile(player, terminal, "main.c", false, units);
                    // The message reports the number of report entries; for example a compile with
                    // three diagnostics gives {1}=3.
                    Compat.tell(player, Texts.translatable(RELOADED_KEY,
                            path, report.entries().size()));
                });
            }

            @Override
            public void notify(TerminalBlockEntity terminal, Component message) {
                target(server, terminal).ifPresent(player -> Compat.tell(player, message));
            }
        };
    }
}
