/*
 * Exercises a mission through the in-game commands on a test server. Starting puts the player in
 * an arena slot with a bot and a terminal, and each saved program run is judged and reported, with
 * hints on request. Stopping sends the player home and frees the slot. The server helper loads the
 * built-in content and builds the tunnel arena's structure from its layout. join adds a player and
 * routes reports into a list, and run and ticked drive the arena until a new report arrives. Other
 * tests cover a run suspended by a server shutdown and resumed on rejoin, abandoning a mission by
 * walking out, and writing a mission terminal's starter into the mirror folder.
 */
package telretra.common.mission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.common.TestContent;
import telretra.common.arena.ArenaSlots;
import telretra.common.arena.TelretraArena;
import telretra.common.automaton.LevelAutomata;
import telretra.common.automaton.LevelWorldAccess;
import telretra.common.automaton.MinerEntity;
import telretra.common.content.BuiltinContent;
import telretra.common.content.LoadedContent;
import telretra.common.mirror.MirrorSync;
import telretra.common.net.ServerNet;
import telretra.common.progression.ProgressStore;
import telretra.common.server.TelretraCommands;
import telretra.common.server.TelretraServer;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.pack.TestPacks;
import telretra.content.progression.PlayerProgress;

class MissionSessionTest {

    /**
     * TUNNEL is the act 1 mission each test starts, and SOLUTION is its reference program inside
     * the built-in pack.
     */
    private static final ContentId TUNNEL = new ContentId("telretra", "act1/tunnel");
    private static final String SOLUTION = "data/telretra/telretra/solutions/act1/tunnel.c";

    /**
     * Every report the session reporter hands out lands here, and ticked detects a finished run by
     * this list growing.
     */
    private final List<ReportData> reports = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    /** A server with the built-in content and an arena level whose tunnel structure is the arena's layout. */
    private static MinecraftServer server(Path world) {
        // Test content and the built-in root are set up before the server reloads content from
        // that root.
        TestContent.register();
        BuiltinContent.locate(TestPacks.BUILTIN_ROOT);
        MinecraftServer server = new MinecraftServer(world, null);
        server.addLevel(TelretraArena.key());
        // orElseThrow fails setup at once if the pack has no tunnel arena.
        Arena tunnel = LoadedContent.reload(server, List.of(TestPacks.BUILTIN_ROOT)).arena(TUNNEL).orElseThrow();
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        // Only pattern states that toLevel maps to a level block are copied; the rest are left out
        // of the template.
        tunnel.layout().pattern().blocks().forEach((pos, state) -> LevelWorldAccess.toLevel(state)
                .ifPresent(block -> blocks.put(new BlockPos(pos.x(), pos.y(), pos.z()), block)));
        // The structure is registered under the arena's template id so placing the mission finds
        // this layout; the pack is then added as a structure source too.
        server.getStructureManager().put(Identifier.parse(tunnel.template().toString()), new StructureTemplate(blocks));
        server.getStructureManager().addPack(TestPacks.BUILTIN_ROOT);
        return server;
    }

    private CommandSourceStack join(MinecraftServer server) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), UUID.randomUUID(), "Ada");
        server.getPlayerList().getPlayers().add(player);
        // This is the player's home: after stop the player is expected back at block (8, 64, 8) in
        // the overworld.
        player.setPos(8.5, 64, 8.5);
        // The reporter is set through a static method, so each join points it at this test
        // instance's list.
        MissionSession.setReporter((to, report) -> reports.add(report));
        TelretraCommands.register(commands);
        return new CommandSourceStack(server, player);
    }

    @Test
    void aStartedMissionJudgesEachRunReportsItGivesHintsAndStopsHome(@TempDir Path world) throws Exception {
        MinecraftServer server = server(world);
        ServerLevel arena = TelretraArena.level(server).orElseThrow();
        CommandSourceStack source = join(server);
        ServerPlayer player = source.getPlayerOrException();

        // Slot 0 stands at (0, 64, 0); the bot spawns at (0, 1, 1), the terminal one step back west.
        assertEquals(1, commands.execute("telretra start telretra:act1/tunnel", source));
        MissionSession session = MissionSessions.of(server).of(player).orElseThrow();
        assertSame(arena, player.level());
        assertEquals(new BlockPos(0, 65, 1), session.miner().orElseThrow().blockPos());
        TerminalBlockEntity terminal = (TerminalBlockEntity) arena.getBlockEntity(new BlockPos(-1, 65, 1));
        assertTrue(terminal.text("main.c").contains("Rock is in the way"), terminal.text("main.c"));
        // The progress store records the active session with slot 0's origin; stop clears it.
        assertEquals(new PlayerProgress.Session(TUNNEL, new telretra.content.world.BlockPos(0, 64, 0)),
                ProgressStore.global().get(player).session());

        // A program that returns at once leaves no bot in the exit. The run fails with that reason
        // and offers a hint, and the reference source stays empty because the mission is not yet
        // passed.
        ReportData failed = run(arena, player, terminal, "int main(void) {\n    return 0;\n}\n");
        assertEquals(ReportData.FAILED_KEY, failed.headingKey());
        assertTrue(failed.lines().contains(new ReportData.Line(ReportData.REASON_KEY,
                List.of("no bot stands in 'exit'"), ReportData.Emphasis.NORMAL)), failed.lines()::toString);
        assertTrue(failed.hintAvailable());
        assertEquals("", failed.referenceSource());

        // chat maps HINT_KEY to its third argument, so the captured text is the hint itself.
        assertTrue(chat(() -> commands.execute("telretra hint", source)).contains("bot_dig() breaks the block"));
        String solution = Files.readString(TestPacks.BUILTIN_ROOT.resolve(SOLUTION));
        // The reference solution passes. The report then carries that source, and its second line
        // is the entity_present objective on 'exit', marked EARNED.
        ReportData passed = run(arena, player, terminal, solution);
        assertEquals(ReportData.PASSED_KEY, passed.headingKey());
        assertEquals(solution, passed.referenceSource());
        assertEquals(new ReportData.Line(ReportData.OBJECTIVE_PREFIX + "entity_present", List.of("exit"),
                ReportData.Emphasis.EARNED), passed.lines().get(1));
        assertEquals(MissionSession.State.FINISHED, session.state());
        // The pass is stored in the player's mission record with the names done, swift and short.
        assertEquals(new PlayerProgress.MissionRecord(1, true, Set.of("done", "swift", "short")),
                ProgressStore.global().get(player).missions().get(TUNNEL));

        // Stop returns the player to the home position, clears the session, removes the bot from
        // the slot's box and releases the slot. A second stop finds no session and returns 0.
        assertEquals(1, commands.execute("telretra stop", source));
        assertSame(server.overworld(), player.level());
        assertEquals(new BlockPos(8, 64, 8), player.blockPosition());
        assertNull(ProgressStore.global().get(player).session());
        assertTrue(arena.getEntitiesOfClass(MinerEntity.class, new AABB(-8, 56, -8, 16, 72, 16))
                .isEmpty());
        assertTrue(ArenaSlots.of(arena).slotOf(player.getUUID()).isEmpty());
        assertEquals(0, commands.execute("telretra stop", source));

        // The act 2 builder starts with the stone bricks its reference solution lays.
        commands.execute("telretra start telretra:act2/wall", source);
        // A mission started after stop uses the same arena level; its terminal is looked up at
        // (-1, 65, 2) and its reference solution must pass.
        assertEquals(ReportData.PASSED_KEY, run(arena, player, (TerminalBlockEntity) arena.getBlockEntity(new BlockPos(-1, 65, 2)),
                Files.readString(TestPacks.BUILTIN_ROOT.resolve("data/telretra/telretra/solutions/act2/wall.c"))).headingKey());
        LevelAutomata.shutdown(server);
        LoadedContent.forget(server);
    }

    @Test
    void aRunSuspendedByAStoppingServerGoesOnWhenItsOwnerRejoinsAndWalkingOutAbandonsIt(@TempDir Path world)
            throws Exception {
        MinecraftServer server = server(world);
        ServerLevel arena = TelretraArena.level(server).orElseThrow();
        CommandSourceStack source = join(server);
        ServerPlayer player = source.getPlayerOrException();
        commands.execute("telretra start telretra:act1/tunnel", source);
        // Passing true also starts the run, which is what run and the tick count below rely on.
        ServerNet.saveAndCompile(player, (TerminalBlockEntity) arena.getBlockEntity(new BlockPos(-1, 65, 1)),
                "main.c", Files.readString(TestPacks.BUILTIN_ROOT.resolve(SOLUTION)), true);
        // Five ticks leave the solution mid-run, so no report has arrived yet.
        assertNull(ticked(arena, 5));

        // Shutting down sessions and slots as a stopping server would leaves the bot in the world
        // with its run held at 5 ticks.
        MissionSessions.shutdown(server);
        ArenaSlots.shutdown(server);
        MinerEntity bot = arena.getEntitiesOfClass(MinerEntity.class, new AABB(-8, 56, -8, 16, 72, 16)).getFirst();
        assertEquals(5L, bot.run().orElseThrow().ticks());
        // rejoin finds the suspended session for this player and resumes it. The run then passes,
        // the bot's run is cleared and the player holds slot 0 again.
        assertTrue(MissionSessions.of(server).rejoin(player));
        assertEquals(ReportData.PASSED_KEY, ticked(arena, 300).headingKey());
        assertTrue(bot.run().isEmpty());
        assertEquals(0, ArenaSlots.of(arena).slotOf(player.getUUID()).orElseThrow().index());

        // Resumed in the arena the solution cleared, a program that does nothing fails.
        MissionSessions.shutdown(server);
        ArenaSlots.shutdown(server);
        assertTrue(MissionSessions.of(server).rejoin(player));
        ticked(arena, 5);
        assertEquals(ReportData.FAILED_KEY, run(arena, player, (TerminalBlockEntity) arena.getBlockEntity(
                new BlockPos(-1, 65, 1)), "int main(void) {\n    return 0;\n}\n").headingKey());

        // Leaving the arena level and ticking once ends the session and frees the slot. Unlike
        // stop, the session record stays in the progress store.
        player.teleportTo(server.overworld(), 0, 64, 0, 0, 0);
        ticked(arena, 1);
        assertTrue(MissionSessions.of(server).of(player).isEmpty());
        assertTrue(ArenaSlots.of(arena).slotOf(player.getUUID()).isEmpty());
        assertEquals(TUNNEL, ProgressStore.global().get(player).session().mission());
        LevelAutomata.shutdown(server);
        LoadedContent.forget(server);
    }

    @Test
    void aMissionTerminalsStarterGoesIntoTheMissionsMirrorFolder(@TempDir Path world) throws Exception {
        MinecraftServer server = server(world);
        Path root = world.resolve("mirror");
        // Both listener callbacks do nothing; only the files written to disk are checked.
        MirrorSync sync = MirrorSync.start(server, root, new MirrorSync.Listener() {
            public void fileChanged(TerminalBlockEntity terminal, String name, String text) {}

            public void notify(TerminalBlockEntity terminal, Component message) {}
        });
        commands.execute("telretra start telretra:act1/tunnel", join(server));
        sync.stop();
        // The folder name comes from the mission id telretra:act1/tunnel with ':' and '/' turned
        // into '_'. No general terminals folder is created for a mission terminal.
        assertTrue(Files.readString(root.resolve("missions/telretra_act1_tunnel/main.c")).contains("Rock is in the way"));
        assertFalse(Files.exists(root.resolve("terminals")));
        LevelAutomata.shutdown(server);
        LoadedContent.forget(server);
    }

    /** Saves and runs the program from the terminal, then ticks the arena until the run is reported. */
    private ReportData run(ServerLevel arena, ServerPlayer player, TerminalBlockEntity terminal, String program) {
        ServerNet.saveAndCompile(player, terminal, "main.c", program, true);
        return ticked(arena, 300);
    }

    /** Ticks the arena until a run is reported, at most {@code ticks} times. */
    private ReportData ticked(ServerLevel arena, int ticks) {
        // Counting reports before ticking lets the loop stop at the first new one.
        int before = reports.size();
        for (int tick = 0; tick < ticks && reports.size() == before; tick++) {
            // The mod's per-level work runs before the level's own tick on each step.
            TelretraServer.tickLevel(arena);
            arena.tick();
        }
        // null means no report arrived within the allowed ticks.
        return reports.size() == before ? null : reports.getLast();
    }

    /** What the player is told while the command runs, with the hint key showing its hint. */
    private static String chat(Command command) throws CommandSyntaxException {
        // The current language and System.out are restored in finally, so a failing command cannot
        // leave the stub language or the captured output in place.
        Language language = Language.getInstance();
        PrintStream out = System.out;
        ByteArrayOutputStream told = new ByteArrayOutputStream();
        Language.inject(new Language(Map.of(MissionSession.HINT_KEY, "%3$s")));
        System.setOut(new PrintStream(told, true));
        try {
            command.run();
        } finally {
            System.setOut(out);
            Language.inject(language);
        }
        return told.toString();
    }

    /**
     * Lets chat take a lambda that throws CommandSyntaxException, which Runnable cannot.
     */
    private interface Command {
        int run() throws CommandSyntaxException;
    }
}
