/*
 * Runs hand-built bytecode in VmExecutionUnit against a GridWorld. It covers bot calls and exit
 * codes, the overheat watchdog, stepping over calls in the debugger, rewinding a slice, forking
 * the VM, and radio between two bots. Programs are made with program, which imports the named host
 * functions from BotBindings in list order, so syscall index i calls the i-th name. They are
 * loaded with load at a 16384-byte tier and run through a TickScheduler until no automaton is
 * active or 100 ticks have passed. Session stands in for the player: it answers reads from a queue
 * and records every message. It is shared with ProgramLoaderTest.
 */
package telretra.content.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import telretra.content.ContentId;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.CpuTier;
import telretra.content.runtime.ExecutionContext;
import telretra.content.runtime.ExecutionStatus;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.runtime.TickReport;
import telretra.content.runtime.TickScheduler;
import telretra.content.sim.GridWorld;
import telretra.content.sim.InMemoryNetworkChannel;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.NetworkChannel;
import telretra.content.world.PlayerSession;
import telretra.content.world.Region;
import telretra.content.world.WorldCommand;
import telretra.content.world.WorldSnapshot;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;
import telretra.lang.bytecode.BytecodeAssembler;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.ConstantEntry;
import telretra.lang.bytecode.ConstantKind;
import telretra.lang.bytecode.FunctionAssembler;
import telretra.lang.bytecode.Label;
import telretra.lang.bytecode.Opcode;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.source.LineMap;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.vm.InvokeResult;
import telretra.lang.vm.SyscallDescriptor;
import telretra.lang.vm.VmMemory;
import telretra.lang.vm.VmOptions;
import telretra.lang.vm.VmStatus;
import telretra.lang.vm.debug.DebugSession;

class VmExecutionUnitTest {

    private static final ContentId MINER = new ContentId("telretra", "miner");
    private static final BlockState STONE = BlockState.of("minecraft:stone");

    private final GridWorld world = new GridWorld(new Region(new BlockPos(0, 0, 0), new BlockPos(4, 1, 4)));
    private final SourceManager sources = new SourceManager();
    private final Session session = new Session();

    /** A player who answers with the queued lines and keeps what the unit tells it. */
    static final class Session implements PlayerSession {
        /**
         * Each entry is the message key followed by its "text" argument.
         */
        final List<String> told = new ArrayList<>();
        /**
         * Lines for readLine to return, oldest first.
         */
        final Queue<String> lines = new ArrayDeque<>();

        @Override
        public String playerId() {
            return "player";
        }

        @Override
        public void send(MessageKey key, Map<String, Object> arguments) {
            // Only the "text" argument is kept; when it is absent, the entry ends in "null".
            told.add(key.value() + " " + arguments.get("text"));
        }

        @Override
        public Optional<String> readLine() {
            // An empty queue gives an empty result rather than blocking.
            return Optional.ofNullable(lines.poll());
        }

        @Override
        public boolean holdsInput() {
            return false;
        }
    }

    /**
     * Host functions by name; Collectors.toMap throws if two descriptors share a name.
     */
    private static final Map<String, SyscallDescriptor> HOST = new BotBindings().table().stream()
            .collect(Collectors.toMap(SyscallDescriptor::name, descriptor -> descriptor));

    /** A program whose main, of 8 registers and a 16-byte frame, imports the named host functions. */
    private static BytecodeProgram program(List<String> syscalls, String text, Consumer<FunctionAssembler> body) {
        var assembler = new BytecodeAssembler();
        assembler.source("main.c");
        // Constant 0 is the text with a trailing NUL byte. Every ADDR_CONST with index 0 points at
        // it.
        assembler.constant(new ConstantEntry((text + "\0").getBytes(StandardCharsets.UTF_8), 1, ConstantKind.STRING));
        for (String name : syscalls) {
            // Each name must be in the BotBindings table, or HOST.get returns null and this line
            // throws.
            assembler.importSyscall(name, name, HOST.get(name).argumentCount(), BotBindings.syscallCosts().get(name));
        }
        FunctionAssembler main = assembler.function("main", 0, 8);
        main.frame(16);
        body.accept(main);
        // main must be marked as the entry before assemble.
        assembler.entry(main);
        return assembler.assemble();
    }

    private static Span line(LineMap lines, int line) {
        return new Span(0, lines.lineStart(line), lines.lineStart(line) + 1);
    }

    private VmExecutionUnit load(BytecodeProgram program) {
        // English messages, so the overheat text can be matched.
        var renderer = new DiagnosticRenderer(sources, Messages.builtin(TelretraLocale.EN_US));
        // The tier's RAM is 16384 bytes, with the program's static bytes given by
        // VmMemory.staticBytes.
        var load = VmExecutionUnit.load(program, VmOptions.forTier(16384, VmMemory.staticBytes(program)), session,
                renderer, sources);
        // Fails the test unless the load is Ready.
        return assertInstanceOf(VmExecutionUnit.Load.Ready.class, load).unit();
    }

    private List<TickReport> runOut(TickScheduler scheduler) {
        List<TickReport> reports = new ArrayList<>();
        // The same 100-tick cap as in ProgramLoaderTest.
        while (scheduler.hasActiveAutomata() && scheduler.tick() < 100) {
            reports.add(scheduler.runTick());
        }
        return reports;
    }

    private TickScheduler scheduler(int watchdogTicks) {
        // watchdogTicks 0 runs without a watchdog limit in these tests; 3 makes the overheat test
        // trip.
        return new TickScheduler(world, world, world, new InMemoryNetworkChannel(), new SchedulerConfig(watchdogTicks));
    }

    private static Automaton register(TickScheduler scheduler, EntityState bot, VmExecutionUnit unit) {
        return scheduler.register(bot.id(), new AutomatonModel(MINER, AutomatonModel.Hardware.of(CpuTier.T1, 64)),
                unit);
    }

    @Test
    void theBotMovesLooksDigsAndSaysItsLine() {
        // Every API function needs a syscall cost, or a program importing it could not be built
        // here.
        assertTrue(BotBindings.syscallCosts().keySet().containsAll(
                ApiFunctions.ALL.stream().map(ApiFunctionInfo::name).toList()));
        world.setBlock(new BlockPos(2, 0, 0), STONE);
        EntityState bot = world.spawn(MINER, new BlockPos(0, 0, 0), Direction.EAST, Inventory.of(4, Map.of()));
        // exit(bot_move_forward() * 100 + bot_look() * 10 + bot_dig()), saying and printing "done".
        BytecodeProgram program = program(List.of("bot_move_forward", "bot_look", "bot_dig", "bot_say", "puts"),
                "done", main -> {
                    // The results of move, look and dig land in r0, r1 and r2, the three terms of
                    // the exit expression.
                    main.syscall(0, 7, 0);
                    main.syscall(1, 7, 1);
                    main.syscall(2, 7, 2);
                    // r3 takes the address of "done", which both bot_say and puts receive.
                    main.emit(Opcode.ADDR_CONST, 3, 0);
                    main.syscall(3, 3, 4);
                    main.syscall(4, 3, 4);
                    main.constI32(5, 10);
                    // Horner form: (r0 × 10 + r1) × 10 + r2 equals r0 × 100 + r1 × 10 + r2.
                    main.emit(Opcode.MUL_I32, 0, 0, 5);
                    main.emit(Opcode.ADD_I32, 0, 0, 1);
                    main.emit(Opcode.MUL_I32, 0, 0, 5);
                    main.emit(Opcode.ADD_I32, 0, 0, 2);
                    main.ret(0);
                });
        TickScheduler scheduler = scheduler(0);
        Automaton automaton = register(scheduler, bot, load(program));

        List<TickReport> reports = runOut(scheduler);

        assertEquals(AutomatonState.HALTED, automaton.state());
        // 111 means each of move, look and dig returned 1.
        assertEquals(111, automaton.exitCode());
        // The bot moved one block east, which put the stone at (2, 0, 0) right ahead for look and
        // dig.
        assertEquals(new BlockPos(1, 0, 0), world.entity(bot.id()).orElseThrow().position());
        assertTrue(world.blockAt(new BlockPos(2, 0, 0)).isAir());
        assertEquals(Map.of(STONE.id(), 1), world.inventoryOf(bot.id()).orElseThrow().counts());
        assertTrue(reports.stream().flatMap(report -> report.commands().stream())
                .anyMatch(applied -> applied.succeeded()
                        && applied.command().equals(new WorldCommand.Say(bot.id(), "done"))));
        // puts adds the newline; bot_say does not reach the session.
        assertEquals(List.of("runtime.console done\n"), session.told);
    }

    @Test
    void aLoopThatNeverActsOverheatsWithItsLines() {
        LineMap lines = sources.add("main.c", """
                int main(void) {
                  for (int i = 0;; i++) {
                    i = i - 1;
                  }
                }
                """).lineMap();
        BytecodeProgram program = program(List.of(), "", main -> {
            main.at(line(lines, 2));
            main.constI32(0, 0);
            main.constI32(1, 1);
            Label loop = main.label();
            main.bind(loop);
            main.at(line(lines, 3));
            main.emit(Opcode.SUB_I32, 0, 0, 1);
            main.at(line(lines, 2));
            main.emit(Opcode.ADD_I32, 0, 0, 1);
            main.jump(loop);
        });
        EntityState bot = world.spawn(MINER, new BlockPos(0, 0, 0), Direction.EAST, Inventory.of(4, Map.of()));
        // A 3-tick watchdog, so the loop overheats after 3 ticks without acting.
        TickScheduler scheduler = scheduler(3);
        VmExecutionUnit unit = load(program);
        Automaton automaton = register(scheduler, bot, unit);

        runOut(scheduler);

        assertEquals(AutomatonState.OVERHEATED, automaton.state());
        VmExecutionUnit.Overheat overheat = unit.overheat();
        assertNotNull(overheat);
        assertEquals(DiagnosticCode.NO_PROGRESS_LOOP, overheat.diagnostic().code());
        assertEquals(List.of(0, 2, 3, 3), List.of(overheat.sourceId(), overheat.from(), overheat.to(),
                overheat.ticks()));
        assertTrue(session.told.getFirst().contains("the loop on lines 2-3 ran 3 ticks without acting"),
                session.told.getFirst());
    }

    @Test
    void aStepOverABotCallStopsOnTheNextLineOnceTheActionIsDone() {
        LineMap lines = sources.add("main.c", """
                bot_dig();
                int x = 1;
                return x;
                """).lineMap();
        BytecodeProgram program = program(List.of("bot_dig"), "", main -> {
            main.at(line(lines, 1));
            // Digs the stone at (1, 0, 0), right ahead of the bot spawned in stepOverStopsOnLine2.
            main.syscall(0, 7, 0);
            main.at(line(lines, 2));
            main.constI32(1, 1);
            main.at(line(lines, 3));
            main.ret(1);
        });
        world.setBlock(new BlockPos(1, 0, 0), STONE);

        stepOverStopsOnLine2(program);

        // The step finished the dig before it stopped.
        assertTrue(world.blockAt(new BlockPos(1, 0, 0)).isAir());
    }

    @Test
    void aStepOverACallLongerThanATickStopsOnTheNextLine() {
        LineMap lines = sources.add("main.c", """
                spin();
                int x = 1;
                return x;
                void spin(void) {
                  for (int i = 0; i < 1000; i++);
                }
                """).lineMap();
        var assembler = new BytecodeAssembler();
        assembler.source("main.c");
        // spin counts r0 from 0 up to the limit in r1 (1000), with r2 holding first the step and
        // then the comparison.
        FunctionAssembler spin = assembler.function("spin", 0, 3);
        spin.at(line(lines, 5));
        spin.constI32(0, 0);
        spin.constI32(1, 1000);
        Label loop = spin.label();
        spin.bind(loop);
        spin.constI32(2, 1);
        spin.emit(Opcode.ADD_I32, 0, 0, 2);
        spin.emit(Opcode.LT_S_I32, 2, 0, 1);
        spin.jumpIf(2, loop);
        spin.at(line(lines, 6));
        spin.retVoid();
        // main is added after spin, so spin is function 0, the one the call below names.
        FunctionAssembler main = assembler.function("main", 0, 2);
        main.at(line(lines, 1));
        main.call(0, 1, 0);
        main.at(line(lines, 2));
        main.constI32(0, 1);
        main.at(line(lines, 3));
        main.ret(0);
        assembler.entry(main);

        stepOverStopsOnLine2(assembler.assemble());
    }

    /** A paused T1 bot asked for one step over: after 40 ticks its debugger stands on line 2. */
    private void stepOverStopsOnLine2(BytecodeProgram program) {
        // The bot spawns at the origin facing east, so (1, 0, 0) is the block ahead of it.
        EntityState bot = world.spawn(MINER, new BlockPos(0, 0, 0), Direction.EAST, Inventory.of(4, Map.of()));
        TickScheduler scheduler = scheduler(0);
        VmExecutionUnit unit = load(program);
        Automaton automaton = register(scheduler, bot, unit);
        // Paused before the step is requested, so the single step is the only progress it makes.
        automaton.setPaused(true);
        unit.stepMode(DebugSession.Mode.STEP_OVER);
        automaton.requestStep();
        for (int tick = 0; tick < 40; tick++) {
            scheduler.runTick();
        }
        assertTrue(unit.debugStopped());
        assertEquals(2, unit.debugger().ring().lineOf(unit.vm().pc()) & 0xFFFFF);
    }

    /** A slice's context that keeps what it is sent. */
    private record Recording(EntityState self, WorldSnapshot snapshot, List<WorldCommand> emitted)
            implements ExecutionContext {

        @Override
        public void emit(WorldCommand command) {
            // Commands go into the list rather than to a world, so the test can see whether a
            // rewind sends them again.
            emitted.add(command);
        }

        @Override
        public List<NetworkChannel.NetworkMessage> received() {
            // No radio messages arrive during these slices.
            return List.of();
        }
    }

    @Test
    void aRewindReplaysTheSliceWithoutTouchingTheWorldAndAForkOutsideASliceSuspends() {
        LineMap lines = sources.add("main.c", """
                bot_say("hi");
                putchar(bot_look());
                int moved = 0;
                moved = bot_move_forward();
                """).lineMap();
        BytecodeProgram program = program(List.of("bot_say", "bot_look", "putchar", "bot_move_forward"), "hi",
                main -> {
                    main.at(line(lines, 1));
                    main.emit(Opcode.ADDR_CONST, 0, 0);
                    main.syscall(0, 0, 1);
                    main.at(line(lines, 2));
                    main.syscall(1, 7, 0);
                    main.syscall(2, 0, 1);
                    main.at(line(lines, 3));
                    main.constI32(0, 0);
                    main.at(line(lines, 4));
                    main.syscall(3, 7, 0);
                    main.ret(0);
                });
        VmExecutionUnit unit = load(program);
        // Entity 1 faces east with stone on (1, 0, 0) in the snapshot, so bot_look sees the stone.
        EntityState self = new EntityState(1, MINER, new BlockPos(0, 0, 0), Direction.EAST);
        var context = new Recording(self, new WorldSnapshot(0, world.bounds(),
                Map.of(new BlockPos(1, 0, 0), STONE), List.of(self), Map.of(), Map.of()), new ArrayList<>());
        // Armed before run, so the rewind below has a point in this slice to go back to.
        unit.armKeyframe(1 << 20);

        // The Say is emitted during the slice, but the move comes back as the Blocked action
        // instead of being emitted.
        var blocked = assertInstanceOf(ExecutionStatus.Blocked.class, unit.run(1000, context));
        assertEquals(new WorldCommand.MoveEntity(1, new BlockPos(1, 0, 0)), blocked.action());
        assertEquals(List.of(new WorldCommand.Say(1, "hi")), context.emitted());

        assertTrue(unit.rewind(1));
        // Replaying after the rewind does not emit the Say a second time.
        assertEquals(List.of(new WorldCommand.Say(1, "hi")), context.emitted());
        // The first console byte is the value bot_look returned, written by putchar.
        assertEquals(1, unit.debugger().view().consoleBytes()[0]);
        // Stepping forward again returns the VM to the suspended state it had before the rewind.
        assertTrue(unit.forward(1));
        assertEquals(VmStatus.SUSPENDED, unit.vm().status());

        // A fork run outside a slice suspends at its first world call and emits nothing.
        assertEquals(new InvokeResult.Stopped(VmStatus.SUSPENDED), unit.vm().fork().invoke("main", 1000));
        assertEquals(List.of(new WorldCommand.Say(1, "hi")), context.emitted());
    }

    @Test
    void botsTalkByRadioAndReadTheirPlayersNumber() {
        EntityState sender = world.spawn(MINER, new BlockPos(0, 0, 0), Direction.EAST, Inventory.of(4, Map.of()));
        // Two blocks south of the sender on the z axis.
        EntityState receiver = world.spawn(MINER, new BlockPos(0, 0, 2), Direction.EAST, Inventory.of(4, Map.of()));
        // bot_send(receiver, "ping");
        BytecodeProgram send = program(List.of("bot_send"), "ping", main -> {
            // r0 takes the receiver's id and r1 the address of "ping"; bot_send's result in r2
            // becomes the exit code, which the test expects to be 1.
            main.constI64(0, receiver.id());
            main.emit(Opcode.ADDR_CONST, 1, 0);
            main.syscall(0, 0, 2);
            main.ret(2);
        });
        // char b[16]; long from; while (!(from = bot_receive(b, 16))) bot_wait(1); puts(b);
        // exit(from * 100 + bot_read_int());
        BytecodeProgram receive = program(List.of("bot_receive", "bot_wait", "puts", "bot_read_int"), "", main -> {
            Label loop = main.label();
            Label done = main.label();
            main.bind(loop);
            // The 16-byte buffer is the frame itself, at offset 0.
            main.emit(Opcode.ADDR_LOCAL, 0, 0);
            main.constI32(1, 16);
            main.syscall(0, 0, 2);
            // A nonzero sender id ends the wait; zero means there is no message yet, so the bot
            // waits one tick and tries again.
            main.jumpIf(2, done);
            main.constI32(3, 1);
            main.syscall(1, 3, 4);
            main.jump(loop);
            main.bind(done);
            main.syscall(2, 0, 4);
            // bot_read_int reads the queued line " 42 and more" and returns 42 into r4.
            main.syscall(3, 7, 4);
            main.constI64(5, 100);
            // The sum is formed in 64 bits, with the 32-bit read widened by SEXT first, then cut
            // back to 32 bits for the exit code.
            main.emit(Opcode.MUL_I64, 2, 2, 5);
            main.emit(Opcode.SEXT_I32, 4, 4);
            main.emit(Opcode.ADD_I64, 2, 2, 4);
            main.emit(Opcode.TRUNC_I32, 2, 2);
            main.ret(2);
        });
        TickScheduler scheduler = scheduler(0);
        Automaton talker = register(scheduler, sender, load(send));
        Automaton listener = register(scheduler, receiver, load(receive));
        // The line is queued before the run, because readLine does not wait for one to arrive.
        session.lines.add(" 42 and more");

        runOut(scheduler);

        assertEquals(1, talker.exitCode());
        assertEquals(AutomatonState.HALTED, listener.state());
        // With the sender's id received, the result is the id × 100 + 42.
        assertEquals(sender.id() * 100 + 42, listener.exitCode());
        // Only puts reaches the session; bot_send prints nothing.
        assertEquals(List.of("runtime.console ping\n"), session.told);
    }
}
