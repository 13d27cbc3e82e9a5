package telretra.content.sim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import telretra.content.ContentId;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.objective.MissionReport;
import telretra.content.objective.ObjectiveEngine;
import telretra.content.objective.RunStatistics;
import telretra.content.objective.TargetResolver;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.CpuTier;
import telretra.content.runtime.ExecutionUnit;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.runtime.TickReport;
import telretra.content.runtime.TickScheduler;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.Region;
import telretra.content.world.WorldCommand;
import telretra.content.world.WorldSnapshot;
import telretra.lang.api.ApiFunctions;
import telretra.lang.api.generated.BotApi;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.diag.Diagnostic;
import telretra.lang.vm.InvokeResult;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmStatus;

/**
 * Runs a mission tick by tick and produces its mission report.
 *
 * <p>A plain run is the DEFAULT variant; a variant run is the same call
 * with another {@link Mission.Variant}. The run stops when the mission is
 * complete (apart from its function tests), when a safety violation has
 * been observed, when no automaton is active any more, or when the
 * mission's tick limit is reached.</p>
 *
 * <p><strong>Safety observers</strong> watch the world: block placements
 * outside the arena bounds, automata found inside a region the mission
 * forbids, and changes to protected regions.</p>
 */
public final class MissionRunner {

    /** Inventory slots of a bot whose type has no definition. */
    public static final int BOT_INVENTORY_SLOTS = 16;

    private final Mission mission;
    private final Arena arena;
    private final TargetResolver targets;
    private final SchedulerConfig config;
    private final Map<ContentId, AutomatonDefinition> models;

    public MissionRunner(Mission mission, Arena arena, TargetResolver targets, SchedulerConfig config) {
        this(mission, arena, targets, config, Map.of());
    }

    /**
     * Runs with the given automaton definitions: a definition's hardware
     * ranges and inventory slots reach the bots of its type.
     */
    public MissionRunner(Mission mission, Arena arena, TargetResolver targets, SchedulerConfig config,
            Map<ContentId, AutomatonDefinition> models) {
        this.mission = mission;
        this.arena = arena;
        this.targets = targets;
        this.config = config;
        // The definitions are copied, so later changes to the caller's map do not reach this
        // runner.
        this.models = Map.copyOf(models);
    }

    /** The outcome of one run. */
    public record Outcome(MissionReport report, List<TickReport> ticks, GridWorld world, List<Automaton> automata) {
        public Outcome {
            ticks = List.copyOf(ticks);
            automata = List.copyOf(automata);
        }
    }

    /** Runs the DEFAULT variant without source measurements. */
    public Outcome run(Function<Mission.Bot, ExecutionUnit> units) {
        return run(units, 0, Set.of());
    }

    /** Runs the DEFAULT variant; {@code sourceLines} and
     *  {@code usedFeatures} go into the run's statistics. */
    public Outcome run(
            Function<Mission.Bot, ExecutionUnit> units, int sourceLines, Set<String> usedFeatures) {
        return run(units, Mission.Variant.DEFAULT, sourceLines, usedFeatures);
    }

    /** Runs one variant; a variant that names an arena must name this
     *  runner's arena. */
    public Outcome run(Function<Mission.Bot, ExecutionUnit> units, Mission.Variant variant,
            int sourceLines, Set<String> usedFeatures) {
        ContentId own = variant.arena();
        // A variant with no arena of its own plays in this runner's arena.
        if (own != null && !own.equals(arena.id())) {
            throw new IllegalArgumentException(
                    "variant " + variant.id() + " plays in " + own + ", this runner holds " + arena.id());
        }

        GridWorld world = buildWorld();
        TickScheduler scheduler =
                new TickScheduler(world, world, world, new InMemoryNetworkChannel(), config);
        List<Automaton> automata = new ArrayList<>();
        List<ExecutionUnit> bots = new ArrayList<>();
        for (Mission.Bot bot : mission.bots()) {
            // Spawn points are resolved in mission bot order, so registration order and the
            // console order in statistics follow the mission's bot list.
            Arena.SpawnPoint spawn = arena.spawn(bot.spawn())
                    .orElseThrow(() -> new IllegalArgumentException("Unknown spawn point '" + bot.spawn() + "'"));
            EntityState entity = world.spawn(bot.type(), spawn.position(), spawn.facing(),
                    Inventory.of(inventorySlots(bot), bot.inventory()));
            AutomatonModel model = modelOf(bot, models);
            ExecutionUnit unit = units.apply(bot);
            bots.add(unit);
            automata.add(scheduler.register(entity.id(), model, unit));
        }
        // The function tests run once, against the first bot's machine
        // when it is a VM unit, before the first tick.
        List<RunStatistics.CaseResult> cases = !bots.isEmpty()
                && bots.getFirst() instanceof VmExecutionUnit first
                ? cases(first) : List.of();
        ObjectiveEngine engine = new ObjectiveEngine(mission, arena, targets);
        List<TickReport> ticks = new ArrayList<>();
        List<RunStatistics.SafetyViolation> violations = new ArrayList<>();
        // Forbidden regions the arena does not define are skipped.
        List<Map.Entry<String, Region>> forbidden = mission.constraints().forbiddenRegions().stream()
                .map(name -> Map.entry(name, arena.region(name)))
                .filter(entry -> entry.getValue().isPresent())
                .map(entry -> Map.<String, Region>entry(entry.getKey(), entry.getValue().orElseThrow()))
                .toList();
        int maxTicks = mission.constraints().maxTicks();
        // The report is evaluated once before any tick, so a mission already complete at the start
        // runs zero ticks and the loop condition always sees a current report.
        MissionReport report = engine.evaluate(scheduler.snapshotAll(),
                statistics(automata, bots, scheduler, violations, sourceLines, usedFeatures, cases),
                variant);
        // Completion ignores function tests, since their results are fixed before the first tick
        // and cannot change during the run.
        while (!ObjectiveEngine.completeButCases(mission, report)
                && violations.isEmpty()
                && scheduler.hasActiveAutomata()
                && scheduler.tick() < maxTicks) {
            ticks.add(scheduler.runTick());
            // Safety observers look at the last tick only.
            for (TickReport.AppliedCommand applied : ticks.getLast().commands()) {
                if (applied.command() instanceof WorldCommand.PlaceBlock place
                        && !arena.bounds().contains(place.pos())) {
                    violations.add(new RunStatistics.SafetyViolation(
                            scheduler.tick() - 1L, place.actor(), "area"));
                }
            }
            for (Automaton automaton : automata) {
                Optional<EntityState> entity = world.entity(automaton.entityId());
                // An automaton whose entity is gone from the world has no position and cannot be
                // in a forbidden region.
                if (entity.isEmpty()) {
                    continue;
                }
                for (Map.Entry<String, Region> region : forbidden) {
                    // Every forbidden region containing the entity adds its own violation, so
                    // overlapping regions yield several for the same tick.
                    if (region.getValue().contains(entity.get().position())) {
                        violations.add(new RunStatistics.SafetyViolation(
                                scheduler.tick() - 1L, automaton.entityId(), region.getKey()));
                    }
                }
            }
            // Changes to protected regions are attributed to the first automaton.
            WorldSnapshot snapshot = scheduler.snapshotAll();
            for (String region : engine.protectedChanges(snapshot)) {
                violations.add(new RunStatistics.SafetyViolation(
                        scheduler.tick() - 1L, automata.getFirst().entityId(), region));
            }
            report = engine.evaluate(snapshot,
                    statistics(automata, bots, scheduler, violations, sourceLines, usedFeatures, cases), variant);
        }
        return new Outcome(report, ticks, world, automata);
    }

    /** One run per variant; {@code arenas} supplies the arena each
     *  variant plays in, and a different arena gets its own runner. */
    public List<VariantRun> runVariants(List<Mission.Variant> variants,
            BiFunction<Mission.Variant, Mission.Bot, ExecutionUnit> units,
            int sourceLines, Set<String> usedFeatures,
            Function<Mission.Variant, Arena> arenas) {
        List<VariantRun> runs = new ArrayList<>();
        for (Mission.Variant variant : variants) {
            Arena variantArena = arenas.apply(variant);
            // Arenas are compared with equals, so an equal arena reuses this runner and its
            // definitions without building a new one.
            MissionRunner runner = variantArena.equals(arena)
                    ? this
                    : new MissionRunner(mission, variantArena, targets, config, models);
            runs.add(new VariantRun(variant, runner.run(
                    bot -> units.apply(variant, bot), variant, sourceLines, usedFeatures)));
        }
        // The list is copied so callers cannot change it.
        return List.copyOf(runs);
    }

    /** One variant and how its run went. */
    public record VariantRun(Mission.Variant variant, Outcome outcome) {}

    /** The first run's report, carrying each run's first variant verdict. */
    public static MissionReport summary(List<VariantRun> runs) {
        // Throws on an empty run list, and on any run whose report has no variant verdict.
        return runs.getFirst().outcome().report().withVariants(runs.stream()
                .map(run -> run.outcome().report().variants().getFirst())
                .toList());
    }

    /** The starting world: the arena's embedded layout when it has one,
     *  otherwise an empty world of the arena's bounds. */
    private GridWorld buildWorld() {
        Optional<Arena.Layout> layout = arena.embeddedLayout();
        if (layout.isPresent()) {
            return GridWorld.fromPattern(layout.get().pattern());
        }
        return new GridWorld(arena.bounds());
    }

    /** The bot's inventory size: its definition's, or the default. */
    private int inventorySlots(Mission.Bot bot) {
        AutomatonDefinition model = models.get(bot.type());
        // A type without a definition gets BOT_INVENTORY_SLOTS, 16 slots.
        return model == null ? BOT_INVENTORY_SLOTS : model.inventorySlots();
    }

    /**
     * The model one bot registers with: CPU tier and RAM from the bot,
     * sensor radius and antenna range from its type's definition when
     * there is one.
     */
    public static AutomatonModel modelOf(Mission.Bot bot, Map<ContentId, AutomatonDefinition> models) {
        AutomatonModel.Hardware hardware =
                AutomatonModel.Hardware.of(CpuTier.of(bot.cpuTier()), bot.ramKib());
        AutomatonDefinition model = models.get(bot.type());
        if (model != null) {
            // Only sensor radius and antenna range come from the definition; CPU and RAM always
            // stay those of the bot.
            hardware = new AutomatonModel.Hardware(
                    hardware.cpu(),
                    hardware.ramBytes(),
                    model.hardware().sensorRadius(),
                    model.hardware().antennaRange());
        }
        return new AutomatonModel(bot.type(), hardware);
    }

    /** Every function-test case of the mission, failed with {@code detail}. */
    public static List<RunStatistics.CaseResult> failedCases(Mission mission, String detail) {
        return casesOf(mission).stream()
                .map(c -> new RunStatistics.CaseResult(
                        c.objective(), c.call(), c.hidden(), false, detail))
                .toList();
    }

    /** One function-test case: its objective index, the function, the
     *  case, how it is shown, and whether it is hidden. */
    private record Case(int objective, String function, Objective.FunctionTestCase test,
            String call, boolean hidden) {}

    private static List<Case> casesOf(Mission mission) {
        List<Case> cases = new ArrayList<>();
        for (int i = 0; i < mission.objectives().size(); i++) {
            if (!(mission.objectives().get(i) instanceof Objective.FunctionTests tests)) {
                continue;
            }
            String function = tests.function();
            for (Objective.FunctionTestCase test : tests.visible()) {
                // A visible case is shown as its call, e.g. add with arguments 2 and 3 expecting 5
                // shows as "add(2, 3) == 5".
                String call = function + "(" + String.join(", ", test.arguments()) + ") == " + test.expected();
                cases.add(new Case(i, function, test, call, false));
            }
            for (int j = 0; j < tests.hidden().size(); j++) {
                // Hidden cases are shown only by their one-based position, so their arguments and
                // expected value stay out of the report.
                cases.add(new Case(i, function, tests.hidden().get(j), "#" + (j + 1), true));
            }
        }
        return cases;
    }

    /**
     * Runs the mission's function-test cases against the unit's machine.
     * Each case runs on a fork of the machine, so the bot's own state is
     * left untouched. A missing function is a failed case, not a crash.
     */
    public List<RunStatistics.CaseResult> cases(VmExecutionUnit unit) {
        return casesOf(mission).stream().map(c -> runCase(unit.vm(), c)).toList();
    }

    private RunStatistics.CaseResult runCase(VirtualMachine vm, Case test) {
        int objective = test.objective();
        String function = test.function();
        String call = test.call();
        boolean hidden = test.hidden();
        Objective.FunctionTestCase testCase = test.test();
        long[] arguments =
                testCase.arguments().stream().mapToLong(MissionRunner::caseValue).toArray();
        long expected = caseValue(testCase.expected());
        // Case values are parsed before the function lookup, so a malformed value throws even when
        // the function is missing.
        FunctionInfo info = vm.program().findFunction(function);
        // Internal functions are not testable.
        if (info != null && !function.startsWith("__telretra_")) {
            // An arity mismatch fails the case before the machine is forked or run.
            if (info.parameterCount() != arguments.length) {
                return new RunStatistics.CaseResult(objective, call, hidden, false,
                        function + " takes " + info.parameterCount() + " arguments, not "
                                + arguments.length);
            }
            // A machine that is not running cannot be forked for a call; the fault code is
            // reported when there is one, otherwise the status.
            if (vm.status() != VmStatus.RUNNING) {
                Diagnostic fault = vm.fault();
                return new RunStatistics.CaseResult(objective, call, hidden, false,
                        fault == null
                                ? "the program is " + vm.status()
                                : "faults with " + fault.code().id());
            }
            // The call runs on a fork so the bot's own machine is not advanced by the tests.
            VirtualMachine fork = vm.fork();
            long budget = caseBudget();
            return switch (fork.invoke(function, budget, arguments)) {
                case InvokeResult.Returned returned -> new RunStatistics.CaseResult(
                        objective, call, hidden, returned.value() == expected,
                        returned.value() == expected
                                ? "passed"
                                : (hidden ? "returned another value" : "returned " + returned.value()));
                case InvokeResult.Faulted faulted -> new RunStatistics.CaseResult(
                        objective, call, hidden, false, "faults with " + faulted.fault().code().id());
                case InvokeResult.Stopped stopped -> new RunStatistics.CaseResult(
                        objective, call, hidden, false,
                        switch (stopped.status()) {
                            // A fork still running has used up the whole budget without returning.
                            case RUNNING -> "does not return within " + budget + " cycles";
                            case SUSPENDED -> callsBot(fork)
                                    ? "calls a bot function"
                                    : "does not return (suspends)";
                            case HALTED -> "calls exit";
                            case FAULTED -> "faults";
                        });
            };
        }
        return new RunStatistics.CaseResult(
                objective, call, hidden, false, "no function " + function);
    }

    /** Whether the fork is suspended on a bot API call other than
     *  {@code BOT_READ_INT}. */
    private static boolean callsBot(VirtualMachine vm) {
        BytecodeProgram program = vm.program();
        // The operand byte after the pc is read as an index into the syscall table; this assumes a
        // suspended fork stops with pc on the syscall opcode and that index follows it.
        String name = program.syscalls().get(program.code()[vm.pc() + 1]).name();
        // BOT_READ_INT is excluded so a suspension on it reports as "does not return (suspends)"
        // rather than as a bot call; any other name from ApiFunctions.ALL counts as a bot call.
        return !name.equals(BotApi.BOT_READ_INT.name())
                && ApiFunctions.ALL.stream().anyMatch(info -> info.name().equals(name));
    }

    /** The number a case value's text stands for; text that is none is
     *  a contract breach. */
    private static long caseValue(String text) {
        return Objective.FunctionTestCase.value(text)
                .orElseThrow(() -> new IllegalArgumentException(
                        "'" + text + "' is no case value (PackValidator)"));
    }

    /** The call budget: the mission's cycle cap when it has one,
     *  otherwise the first bot's cycles per tick times the tick limit. */
    private long caseBudget() {
        for (Objective objective : mission.objectives()) {
            if (objective instanceof Objective.MaxCycles cap) {
                // The first MaxCycles objective wins when there are several.
                return cap.cycles();
            }
        }
        // With no cap the budget is cycles per tick times the tick limit, e.g. 1000 cycles per
        // tick and 200 ticks give 200000 cycles; this throws when the mission has no bots.
        return CpuTier.of(mission.bots().getFirst().cpuTier()).cyclesPerTick()
                * mission.constraints().maxTicks();
    }

    private static RunStatistics statistics(
            List<Automaton> automata, List<ExecutionUnit> bots, TickScheduler scheduler,
            List<RunStatistics.SafetyViolation> violations, int sourceLines, Set<String> usedFeatures,
            List<RunStatistics.CaseResult> cases) {
        long cycles = 0;
        int faults = 0;
        for (Automaton automaton : automata) {
            cycles += automaton.totalCycles();
            // Only automata that are faulted at this moment are counted, not faults from earlier
            // ticks.
            if (automaton.state() == AutomatonState.FAULTED) {
                faults++;
            }
        }
        // Consoles and peak memory come from the units; non-VM units
        // have an empty console.
        List<String> consoles = new ArrayList<>();
        long memoryPeak = 0;
        for (ExecutionUnit unit : bots) {
            consoles.add(unit instanceof VmExecutionUnit vm ? vm.vm().consoleOutput() : "");
            // Peak memory is the largest single unit's peak, not a sum over units.
            memoryPeak = Math.max(memoryPeak, unit.peakMemoryBytes());
        }
        // The tick count is the scheduler's current tick, which is the number of ticks run so far.
        return new RunStatistics(cycles, memoryPeak, scheduler.tick(), faults, sourceLines, usedFeatures, violations,
                consoles, cases);
    }

}
