/*
 * Drives a TickScheduler over a small GridWorld with scripted FakeExecutionUnits and hand-written
 * units. Each test then checks the world, each unit's recorded action results and each Automaton's
 * state. Tests register bots and either call runTick a set number of times or let runOut tick
 * until nothing is active, reading the per-tick reports.
 */
package telretra.content.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telretra.content.ContentId;
import telretra.content.sim.FakeExecutionUnit;
import telretra.content.sim.FakeExecutionUnit.Step;
import telretra.content.sim.GridWorld;
import telretra.content.sim.InMemoryNetworkChannel;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Crops;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.ItemStack;
import telretra.content.world.Region;
import telretra.content.world.WorldCommand;

class TickSchedulerTest {

    private static final ContentId MINER = new ContentId("telretra", "miner");
    private static final BlockState STONE = BlockState.of("minecraft:stone");
    private static final BlockState DIRT = BlockState.of("minecraft:dirt");

    /**
     * The world's region spans x and z 0 to 4 and y 0 to 1; the bounds set in
     * faultsOverheatingAndBounds are narrower than this.
     */
    private final GridWorld world = new GridWorld(new Region(new BlockPos(0, 0, 0), new BlockPos(4, 1, 4)));
    /**
     * The same GridWorld fills all three world parameters; config 0 is used here, while the
     * overheating check builds its own scheduler with 2.
     */
    private final TickScheduler scheduler =
            new TickScheduler(world, world, world, new InMemoryNetworkChannel(), new SchedulerConfig(0));

    /**
     * Every bot is a miner facing east, with a 16-slot inventory holding the given items.
     */
    private EntityState spawn(BlockPos at, Map<ContentId, Integer> items) {
        return world.spawn(MINER, at, Direction.EAST, Inventory.of(16, items));
    }

    private Automaton register(EntityState bot, CpuTier cpu, ExecutionUnit unit) {
        return scheduler.register(bot.id(), new AutomatonModel(MINER, AutomatonModel.Hardware.of(cpu, 64)), unit);
    }

    /**
     * Ticks until no automaton is active or the tick counter reaches 100, keeping each tick's
     * report. A script that never ends therefore cannot hang a test, and report i belongs to tick
     * i.
     */
    private List<TickReport> runOut() {
        List<TickReport> reports = new ArrayList<>();
        while (scheduler.hasActiveAutomata() && scheduler.tick() < 100) {
            reports.add(scheduler.runTick());
        }
        return reports;
    }

    private static List<TickReport.AppliedCommand> applied(List<TickReport> reports) {
        return reports.stream().flatMap(report -> report.commands().stream()).toList();
    }

    private static List<Boolean> outcomes(FakeExecutionUnit unit) {
        return unit.results().stream().map(ExecutionUnit.ActionResult::succeeded).toList();
    }

    @Test
    void botMovesIsRefusedByStoneDigsItAndPlaces() {
        // Stone two cells east of the bot, so the second forward move runs into it.
        world.setBlock(new BlockPos(2, 0, 0), STONE);
        EntityState bot = spawn(new BlockPos(0, 0, 0), Map.of(DIRT.id(), 1));
        var unit = new FakeExecutionUnit(List.of(
                new Step.MoveForward(), new Step.MoveForward(), new Step.Dig(), new Step.Place(DIRT)));
        Automaton automaton = register(bot, CpuTier.T1, unit);

        List<TickReport> reports = runOut();

        // the first move blocks from tick 0 for MOVE_TICKS ticks and is applied on tick 4
        assertTrue(reports.get(FakeExecutionUnit.MOVE_TICKS - 1).commands().isEmpty());
        assertEquals(new TickReport.AppliedCommand(new WorldCommand.MoveEntity(bot.id(), new BlockPos(1, 0, 0)), true),
                reports.get(FakeExecutionUnit.MOVE_TICKS).commands().getFirst());
        // The first move succeeds, the second is refused by the stone, then the dig and the place
        // succeed.
        assertEquals(List.of(true, false, true, true), outcomes(unit));
        assertEquals(List.of(WorldCommand.MoveEntity.class, WorldCommand.MoveEntity.class,
                        WorldCommand.DigBlock.class, WorldCommand.PlaceBlock.class),
                applied(reports).stream().map(a -> a.command().getClass()).toList());
        // The bot stops one cell along. The dug stone sits in its inventory, and the single dirt
        // was spent on the place, so dirt is gone from the counts.
        assertEquals(new BlockPos(1, 0, 0), world.entity(bot.id()).orElseThrow().position());
        assertEquals(DIRT, world.blockAt(new BlockPos(2, 0, 0)));
        assertEquals(Map.of(STONE.id(), 1), world.inventoryOf(bot.id()).orElseThrow().counts());
        assertEquals(AutomatonState.HALTED, automaton.state());
        // There is one report per runTick starting from tick 0, so the report count equals the
        // tick counter.
        assertEquals(reports.size(), scheduler.tick());
    }

    @Test
    void aSlowerCpuTierThrottlesTheBot() {
        var script = List.<Step>of(new Step.Spin(8_000, true), new Step.Halt(0));
        Automaton slow = register(spawn(new BlockPos(0, 0, 0), Map.of()), CpuTier.T1, new FakeExecutionUnit(script));
        Automaton fast = register(spawn(new BlockPos(1, 0, 0), Map.of()), CpuTier.T4, new FakeExecutionUnit(script));
        // After three ticks the T4 bot has finished and was never throttled. The T1 bot is still
        // runnable and throttled, having used its whole per-tick cycle budget on each of the three
        // ticks.
        for (int i = 0; i < 3; i++) {
            scheduler.runTick();
        }
        assertEquals(AutomatonState.HALTED, fast.state());
        assertFalse(fast.throttled());
        assertEquals(AutomatonState.RUNNABLE, slow.state());
        assertTrue(slow.throttled());
        assertEquals(3 * CpuTier.T1.cyclesPerTick(), slow.totalCycles());
        runOut();
        assertEquals(AutomatonState.HALTED, slow.state());
        // The T1 bot needs nine ticks in all to get through the same script.
        assertEquals(9, slow.ticksRun());
    }

    @Test
    void aSliceEndingAtADebugStopIsNotSaturated() {
        // A unit that returns the same Running status on every call and always reports a debug
        // stop.
        ExecutionUnit stopping = new ExecutionUnit() {
            @Override
            public ExecutionStatus run(long cycleBudget, ExecutionContext context) {
                return new ExecutionStatus.Running(15, true);
            }

            @Override
            public ExecutionStatus step(long cycleBudget, ExecutionContext context) {
                return run(cycleBudget, context);
            }

            @Override
            public void complete(ActionResult result) {}

            @Override
            public boolean debugStopped() {
                return true;
            }
        };
        Automaton debugged = register(spawn(new BlockPos(0, 0, 0), Map.of()), CpuTier.T1, stopping);
        for (int i = 0; i < Automaton.THROTTLE_TICKS; i++) {
            scheduler.runTick();
        }
        // Even after THROTTLE_TICKS ticks of such slices the automaton is not throttled, so slices
        // ending at a debug stop do not lead to throttling.
        assertFalse(debugged.throttled());
    }

    @Test
    void farmingFollowsTheCropRules() {
        // Farmland under (1,1,0) makes that cell plantable, stone under (2,1,0) makes it not, and
        // the wheat at age 7 waits ripe at (3,1,0).
        world.setBlock(new BlockPos(1, 0, 0), BlockState.of("minecraft:farmland"));
        world.setBlock(new BlockPos(2, 0, 0), STONE);
        world.setBlock(new BlockPos(3, 1, 0), BlockState.of("minecraft:wheat[age=7]"));
        EntityState bot = spawn(new BlockPos(0, 1, 0), Map.of(Crops.SEED.item(), 2));
        BlockPos soil = new BlockPos(1, 1, 0);
        var unit = new FakeExecutionUnit(List.of(
                use(bot, soil, Crops.SEED),
                use(bot, soil, Crops.SEED),
                use(bot, soil, ItemStack.EMPTY),
                use(bot, new BlockPos(3, 1, 0), ItemStack.EMPTY),
                use(bot, new BlockPos(2, 1, 0), Crops.SEED)));
        register(bot, CpuTier.T1, unit);
        runOut();
        // planted; the cell is taken; unripe; ripe harvest; no farmland under it
        assertEquals(List.of(true, false, false, true, false), outcomes(unit));
        // Both seed uses hit the same soil, so only the first one planted; the failed attempts
        // spent no seed.
        assertEquals(Crops.PLANTED, world.blockAt(soil));
        assertEquals(BlockState.AIR, world.blockAt(new BlockPos(3, 1, 0)));
        // Two seeds minus the one planted leaves one, and harvesting the ripe wheat gave one
        // harvest item and turned its cell to air.
        assertEquals(Map.of(Crops.SEED.item(), 1, Crops.HARVEST.item(), 1),
                world.inventoryOf(bot.id()).orElseThrow().counts());
    }

    private static Step use(EntityState bot, BlockPos pos, ItemStack item) {
        return new Step.Block(new WorldCommand.UseItem(bot.id(), pos, item), 1);
    }

    @Test
    void faultsOverheatingAndBounds() {
        // Every call into this unit throws. The scheduler must fault the automaton with UNIT_ERROR
        // rather than let the exception out of runTick, or runOut would stop the test.
        ExecutionUnit throwing = new ExecutionUnit() {
            @Override
            public ExecutionStatus run(long cycleBudget, ExecutionContext context) {
                throw new IllegalStateException("broken");
            }

            @Override
            public ExecutionStatus step(long cycleBudget, ExecutionContext context) {
                return run(cycleBudget, context);
            }

            @Override
            public void complete(ActionResult result) {}
        };
        Automaton broken = register(spawn(new BlockPos(0, 0, 0), Map.of()), CpuTier.T1, throwing);
        EntityState gone = spawn(new BlockPos(0, 0, 2), Map.of());
        // Spins far longer than a tick, so it is still running when its entity is removed after
        // the first tick.
        Automaton lost = register(gone, CpuTier.T1, new FakeExecutionUnit(List.of(new Step.Spin(1_000_000, true))));
        EntityState bounded = spawn(new BlockPos(3, 0, 4), Map.of());
        var fenced = new FakeExecutionUnit(List.of(new Step.MoveForward()));
        // East of (3,0,4) is (4,0,4), which is inside the world but past these bounds' max x of 3,
        // so the single move is refused and the bot stays.
        register(bounded, CpuTier.T1, fenced)
                .setBounds(new Region(new BlockPos(0, 0, 0), new BlockPos(3, 1, 4)));
        scheduler.runTick();
        world.remove(gone.id());
        runOut();
        assertEquals(AutomatonState.FAULTED, broken.state());
        assertEquals(TickScheduler.UNIT_ERROR, broken.faultCode().orElseThrow());
        assertEquals(TickScheduler.LOST_ENTITY, lost.faultCode().orElseThrow());
        assertEquals(List.of(false), outcomes(fenced));
        assertEquals(new BlockPos(3, 0, 4), world.entity(bounded.id()).orElseThrow().position());

        // A second scheduler with config 2 over the same world, reusing the bounded bot's entity
        // for a spinner.
        var watched = new TickScheduler(world, world, world, new InMemoryNetworkChannel(), new SchedulerConfig(2));
        Automaton spinner = watched.register(bounded.id(), new AutomatonModel(MINER,
                AutomatonModel.Hardware.of(CpuTier.T1, 64)),
                new FakeExecutionUnit(List.of(new Step.Spin(1_000_000, false))));
        // After one unbroken spinning tick the bot is still runnable; after the second it is
        // overheated.
        watched.runTick();
        assertEquals(AutomatonState.RUNNABLE, spinner.state());
        watched.runTick();
        assertEquals(AutomatonState.OVERHEATED, spinner.state());
    }

    @Test
    void sequenceDecidesWhoWinsAndPausedBotsOnlyStep() {
        EntityState first = spawn(new BlockPos(0, 0, 0), Map.of());
        EntityState second = spawn(new BlockPos(2, 0, 1), Map.of());
        BlockPos cell = new BlockPos(1, 0, 0);
        var late = new FakeExecutionUnit(List.of(new Step.Block(new WorldCommand.MoveEntity(first.id(), cell), 1)));
        var early = new FakeExecutionUnit(List.of(new Step.Block(new WorldCommand.MoveEntity(second.id(), cell), 1)));
        // Registered first but given sequence 7, while the second bot gets 3.
        scheduler.register(first.id(), new AutomatonModel(MINER, AutomatonModel.Hardware.of(CpuTier.T1, 64)), late, 7);
        scheduler.register(second.id(), new AutomatonModel(MINER, AutomatonModel.Hardware.of(CpuTier.T1, 64)), early, 3);
        EntityState third = spawn(new BlockPos(4, 0, 4), Map.of());
        var stepped = new FakeExecutionUnit(List.of(new Step.Say("a"), new Step.Say("b")));
        Automaton paused = register(third, CpuTier.T1, stepped);
        // Left to the default, the third bot's sequence is 8, one above the 7 given earlier.
        assertEquals(8, paused.sequence());
        // Paused with one step requested: across the two ticks that follow, it runs exactly one of
        // its two Say steps.
        paused.setPaused(true);
        paused.requestStep();
        scheduler.runTick();
        TickReport report = scheduler.runTick();
        // Sequence 3 goes before 7, so the second bot takes the cell and the first bot's move then
        // finds it occupied.
        assertEquals(List.of(true), outcomes(early));
        assertEquals(List.of(false), outcomes(late));
        // Both moves land in the second tick's report in sequence order, the refused one included.
        assertEquals(List.of(new WorldCommand.MoveEntity(second.id(), cell), new WorldCommand.MoveEntity(first.id(), cell)),
                report.commands().stream().map(TickReport.AppliedCommand::command).toList());
        assertEquals(1, stepped.position());
    }

    @Test
    void slicesTheBudgetSkipsWaitForTheNextTick() {
        // A budget that runs only the first of the slices it is handed.
        SliceBudget firstOnly = slices -> slices.getFirst().run();
        var skipping = new TickScheduler(world, world, world, new InMemoryNetworkChannel(),
                new SchedulerConfig(firstOnly, 0));
        var model = new AutomatonModel(MINER, AutomatonModel.Hardware.of(CpuTier.T1, 64));
        var ran = new FakeExecutionUnit(List.of(new Step.Say("a")));
        var waited = new FakeExecutionUnit(List.of(new Step.Say("b")));
        skipping.register(spawn(new BlockPos(0, 0, 0), Map.of()).id(), model, ran);
        Automaton paused = skipping.register(spawn(new BlockPos(1, 0, 0), Map.of()).id(), model, waited);
        paused.setPaused(true);
        paused.requestStep();
        // Only the running bot's slice is run, so its Say is the one command reported. The paused
        // bot executes nothing, and no tick counts for it.
        TickReport report = skipping.runTick();
        assertEquals(1, report.commands().size());
        assertEquals(0, waited.position());
        assertEquals(0, paused.ticksRun());
        assertTrue(paused.isDispatchable(), "the step request survives the skip");
    }
}
