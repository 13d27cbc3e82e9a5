/*
 * Compiles C sources with ProgramLoader and runs them. A loaded unit is registered with a
 * TickScheduler over a GridWorld, and the world is checked afterwards. Load refusals must reach
 * the player as messages. Every built-in mission is run twice, once with its solution file and
 * once with an empty main. The session and its list of told messages come from
 * VmExecutionUnitTest, so each refusal can be read back in the order it was sent.
 */
package telretra.content.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telretra.content.ContentId;
import telretra.content.model.Mission;
import telretra.content.objective.TargetResolver;
import telretra.content.pack.ContentPack;
import telretra.content.pack.TestPacks;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.CpuTier;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.runtime.TickReport;
import telretra.content.runtime.TickScheduler;
import telretra.content.sim.GridWorld;
import telretra.content.sim.InMemoryNetworkChannel;
import telretra.content.sim.MissionRunner;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.Region;
import telretra.content.world.WorldCommand;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;

class ProgramLoaderTest {

    private static final ContentId MINER = new ContentId("telretra", "miner");
    private static final BlockState STONE = BlockState.of("minecraft:stone");

    /**
     * Each test gets a fresh session; told is the same list the session appends to.
     */
    private final VmExecutionUnitTest.Session session = new VmExecutionUnitTest.Session();
    private final List<String> told = session.told;

    private static ProgramLoader loader(LanguageProfile profile) {
        // English messages, so the refusal texts below can be matched.
        return new ProgramLoader(profile, Messages.builtin(TelretraLocale.EN_US));
    }

    @Test
    void aLoadedProgramMovesDigsAndSaysItsLine() {
        // A 5-by-2-by-5 block region from the origin.
        var world = new GridWorld(new Region(new BlockPos(0, 0, 0), new BlockPos(4, 1, 4)));
        // Stone two blocks east of the bot's start, so it is right ahead after one move.
        world.setBlock(new BlockPos(2, 0, 0), STONE);
        EntityState bot = world.spawn(MINER, new BlockPos(0, 0, 0), Direction.EAST, Inventory.of(4, Map.of()));
        // The source map, the main file's name, a RAM size of 16384 bytes and the session the
        // refusals are sent to.
        ProgramLoader.Loaded loaded = loader(Profiles.ACT1_CH1).load(Map.of("main.c", """
                #include <telretra/bot.h>
                int main(void) {
                    bot_move_forward();
                    bot_dig();
                    bot_say("dug");
                    return 0;
                }
                """), "main.c", 16384, session).orElseThrow();
        // Seven lines: the include, the main line, four statements and the closing brace.
        assertEquals(7, loaded.sourceLines());
        assertTrue(loaded.usedFeatures().contains(LanguageFeature.FUNCTION_CALL.id()));

        // A watchdog of 0 ticks; the overheat test in VmExecutionUnitTest passes 3 to make it
        // trip.
        var scheduler = new TickScheduler(world, world, world, new InMemoryNetworkChannel(), new SchedulerConfig(0));
        Automaton automaton = scheduler.register(bot.id(),
                new AutomatonModel(MINER, AutomatonModel.Hardware.of(CpuTier.T1, 64)), loaded.unit());
        List<TickReport> reports = new ArrayList<>();
        // The tick cap of 100 stops a program that never halts from hanging the test.
        while (scheduler.hasActiveAutomata() && scheduler.tick() < 100) {
            reports.add(scheduler.runTick());
        }

        assertEquals(AutomatonState.HALTED, automaton.state());
        assertEquals(new BlockPos(1, 0, 0), world.entity(bot.id()).orElseThrow().position());
        assertTrue(world.blockAt(new BlockPos(2, 0, 0)).isAir());
        // The dug stone lands in the bot's inventory.
        assertEquals(Map.of(STONE.id(), 1), world.inventoryOf(bot.id()).orElseThrow().counts());
        assertTrue(reports.stream().flatMap(report -> report.commands().stream())
                .anyMatch(applied -> applied.command().equals(new WorldCommand.Say(bot.id(), "dug"))));
        // bot_say goes out as a world command, not as a session message, and nothing failed.
        assertEquals(List.of(), told);
    }

    @Test
    void refusalsAreToldWithTheirReason() {
        // A profile with every language feature, so only the three reasons below can refuse.
        ProgramLoader loader = loader(LanguageProfile.everything());
        // x is undeclared, so this fails to compile.
        assertTrue(loader.load(Map.of("main.c", "int main(void) { return x; }\n"), "main.c", 16384, session)
                .isEmpty());
        // Valid code, but a RAM tier of 8192 bytes is too small.
        assertTrue(loader.load(Map.of("main.c", "int main(void) { return 0; }\n"), "main.c", 8192, session)
                .isEmpty());
        // A 40000-byte array is too large for 16384 bytes of RAM.
        assertTrue(loader.load(Map.of("main.c", "char big[40000];\nint main(void) { return big[0]; }\n"), "main.c",
                16384, session).isEmpty());
        // One message per refusal, in the order of the loads.
        assertEquals(3, told.size());
        // Column 25 is the x in "int main(void) { return x; }".
        assertTrue(told.get(0).startsWith("runtime.compile_error main.c:1:25: error: 'x' is not declared"),
                told.get(0));
        assertEquals("runtime.load_refused RAM tier of 8192 bytes is below 16384", told.get(1));
        assertTrue(told.get(2).startsWith("runtime.compile_error error: the program is too large for the RAM tier"),
                told.get(2));
    }

    @Test
    void everyMissionPassesWithItsSolutionAndFailsWithAnEmptyMain() throws IOException {
        ContentPack pack = TestPacks.builtin();
        for (Mission mission : pack.missions().values()) {
            // The solution path is resolved against the telretra content root.
            String solution = Files.readString(pack.contentRoot("telretra").resolve(mission.solution()));
            ProgramLoader loader = ProgramLoader.forMission(Profiles.byId(mission.profile()).orElseThrow(),
                    Messages.builtin(TelretraLocale.EN_US));
            var runner = new MissionRunner(mission, pack.arenas().get(mission.arena()),
                    TargetResolver.fromPack(pack.targets()), new SchedulerConfig(0), pack.automata());
            for (String text : List.of(solution, "int main(void) {\n    return 0;\n}\n")) {
                // 65536 bytes of RAM; a refused load fails the test and shows the told messages.
                ProgramLoader.Loaded loaded = loader.load(Map.of("main.c", text), "main.c", 65536, session)
                        .orElseThrow(() -> new AssertionError(told));
                boolean passed = runner.run(bot -> loaded.unit(), loaded.sourceLines(), loaded.usedFeatures())
                        .report().succeeded();
                // The identity check works because text is taken from the same list that holds
                // solution: the solution must pass and the empty main must fail.
                assertEquals(text == solution, passed, mission.id() + "\n" + text);
            }
        }
        // Across all missions, no told message may mention an error.
        assertFalse(told.stream().anyMatch(line -> line.contains("error")), told::toString);
    }
}
