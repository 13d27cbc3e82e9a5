/*
 * Checks the bytecode VM through its public API: loading against a table of host calls, running on
 * a cycle budget, forks, snapshots, host calls that suspend, and the faults reported for undefined
 * behaviour. The three descriptors below make up the host table for every load. Programs import
 * host calls by name and call them by the index they were imported under. A suspended machine
 * stays on its syscall instruction until the test either resumes it with a result or retries the
 * call.
 */
package telretra.lang.vm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.bytecode.BytecodeAssembler;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionAssembler;
import telretra.lang.bytecode.Label;
import telretra.lang.bytecode.Opcode;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.emit.BytecodeEmitter;
import telretra.lang.ir.IrFunctionBuilderTest;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

class VirtualMachineTest {
    /**
     * Each fault case marks its failing instruction with this span, so the test can check that the
     * fault points there.
     */
    private static final Span AT = new Span(0, 7, 9);

    /** Writes its argument's low byte to the console. */
    private static final SyscallDescriptor PUTCHAR = new SyscallDescriptor("putchar", 1, 5,
            (vm, arguments) -> vm.writeConsole(new byte[] {(byte) arguments[0]}));
    /** Blocks until resumed. */
    private static final SyscallDescriptor WAIT = new SyscallDescriptor("wait", 0, 1, (vm, arguments) -> {
        // Suspending from inside the call leaves the result to whatever value is later passed to
        // resume.
        vm.suspend();
        return 0;
    });
    /** Returns the byte under host state "input", suspending while there is none. */
    private static final SyscallDescriptor READ = new SyscallDescriptor("read", 0, 1, (vm, arguments) -> {
        // While no "input" state is set, the call suspends, so a retry after the state is set
        // reads its first byte.
        byte[] input = vm.hostState("input");
        if (input == null) {
            vm.suspend();
            return 0;
        }
        return input[0];
    });
    private static final List<SyscallDescriptor> HOST = List.of(PUTCHAR, WAIT, READ);

    /**
     * Memory is sized at 16384 bytes for the program's static data, and load fails the test on
     * refusal.
     */
    static VirtualMachine load(BytecodeProgram program) {
        return VirtualMachine.load(program, HOST, VmOptions.forTier(16384, VmMemory.staticBytes(program))).orThrow();
    }

    @Test
    void runsAnEmittedProgramAndInvokesItsFunctionsOnForks() {
        BytecodeProgram program = BytecodeEmitter.emit(IrFunctionBuilderTest.sample());
        // The emitted sample needs 4120 static bytes; that rounds up to 4128, a multiple of 16,
        // and the rest of the 16384 becomes the stack.
        assertEquals(4120, VmMemory.staticBytes(program));
        assertEquals(16384 - 4128, VmOptions.forTier(16384, 4120).stackBytes());
        // 4130 bytes would leave only 2 bytes of stack, so the tier is rejected.
        assertThrows(IllegalArgumentException.class, () -> VmOptions.forTier(4130, 4120));
        // With no host calls to bind, the load is refused with one problem instead of throwing.
        assertEquals(1, ((LoadResult.Refused) VirtualMachine.load(program, List.of(), VmOptions.forTier(16384, 4120)))
                .problems().size());

        VirtualMachine vm = load(program);
        // The global holds a pointer one byte into the string, placed as the emitter laid it out.
        assertEquals(4097, vm.memory().load(4112, 8));
        // The fork runs the call on its own state: afterwards the parent has used 0 cycles and
        // holds no console output.
        VirtualMachine fork = vm.fork();
        assertEquals(new InvokeResult.Returned(14), fork.invoke("sum", 1000, 7));
        assertArrayEquals(new byte[] {2, 6, 14}, fork.consoleBytes());
        assertEquals(0, vm.cycles());
        // The parent then runs its own entry point to a halt with exit code 0.
        assertEquals(VmStatus.HALTED, vm.run(1000));
        assertEquals(0, vm.exitCode());
        assertEquals(0, vm.consoleBytes().length);
    }

    /** Counts r0 to 100 in a loop, puts it to the console and exits with it. */
    private static BytecodeProgram counter() {
        var assembler = new BytecodeAssembler();
        assembler.importSyscall("putchar", "int putchar(int)", 1, 5);
        FunctionAssembler main = assembler.function("main", 0, 5);
        Label loop = main.label();
        Label end = main.label();
        main.constI32(0, 0);
        main.constI32(1, 100);
        main.constI32(3, 1);
        main.bind(loop);
        main.emit(Opcode.LT_S_I32, 2, 0, 1);
        main.jumpIfNot(2, end);
        main.emit(Opcode.ADD_I32, 0, 0, 3);
        main.jump(loop);
        main.bind(end);
        main.emit(Opcode.MOVE, 4, 0);
        main.syscall(0, 4, 4);
        main.ret(0);
        assembler.entry(main);
        return assembler.assemble();
    }

    @Test
    void aBudgetedRunStopsAndASnapshotContinuesInAnotherMachine() {
        BytecodeProgram program = counter();
        VirtualMachine vm = load(program);
        // The run stops after exactly 50 cycles with the program still running.
        assertEquals(VmStatus.RUNNING, vm.run(50));
        assertEquals(50, vm.cycles());
        VmSnapshot snapshot = vm.snapshot();

        VirtualMachine other = load(program);
        // Restoring into a fresh machine loaded with the same program puts it at the same
        // instruction.
        other.restore(snapshot);
        assertEquals(vm.pc(), other.pc());
        assertEquals(VmStatus.HALTED, vm.run(10_000));
        assertEquals(VmStatus.HALTED, other.run(10_000));
        assertEquals(100, other.exitCode());
        // Both machines finish with equal cycle totals, so the snapshot carries the cycles already
        // spent.
        assertEquals(vm.cycles(), other.cycles());
        assertArrayEquals(new byte[] {100}, other.consoleBytes());

        // A corrupt snapshot, or one of another program, is refused and changes nothing.
        byte[] bytes = snapshot.bytes();
        VmSnapshot cut = new VmSnapshot(Arrays.copyOf(bytes, bytes.length - 3));
        assertThrows(IllegalArgumentException.class, () -> other.restore(cut));
        // Changing one byte of an otherwise whole snapshot is also refused.
        bytes[12] = (byte) VmStatus.SUSPENDED.ordinal();
        assertThrows(IllegalArgumentException.class, () -> other.restore(new VmSnapshot(bytes)));
        VmSnapshot foreign = load(BytecodeEmitter.emit(IrFunctionBuilderTest.sample())).snapshot();
        assertThrows(IllegalArgumentException.class, () -> other.restore(foreign));
        // After the three refused restores the machine still holds its halted state and exit code.
        assertEquals(VmStatus.HALTED, other.status());
        assertEquals(100, other.exitCode());
    }

    @Test
    void aBlockingHostCallSuspendsUntilResumedOrRetried() {
        var assembler = new BytecodeAssembler();
        assembler.importSyscall("wait", "int wait(void)", 0, 1);
        assembler.importSyscall("read", "int read(void)", 0, 1);
        FunctionAssembler main = assembler.function("main", 0, 3);
        // The wait result goes to r0 and the read result to r1; their sum is the exit code.
        main.syscall(0, 2, 0);
        main.syscall(1, 2, 1);
        main.emit(Opcode.ADD_I32, 0, 0, 1);
        main.ret(0);
        assembler.entry(main);
        BytecodeProgram program = assembler.assemble();
        VirtualMachine vm = load(program);

        assertEquals(VmStatus.SUSPENDED, vm.run(100));
        // While suspended, pc stays on the syscall instruction, whose next code word is the index
        // of the call being made.
        assertEquals("wait", program.syscalls().get(program.code()[vm.pc() + 1]).name());
        // Suspending an already suspended machine throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> vm.suspend());
        // 40 becomes the result of wait.
        vm.resume(40);
        assertEquals(VmStatus.SUSPENDED, vm.run(100));
        assertEquals("read", program.syscalls().get(program.code()[vm.pc() + 1]).name());
        // Retrying repeats the read, which still finds no input and suspends again.
        vm.retry();
        assertEquals(VmStatus.SUSPENDED, vm.run(100));
        vm.hostState("input", new byte[] {2});
        // The fork taken here keeps a copy of the host state, as the last assertion checks.
        VirtualMachine replay = vm.fork();
        vm.retry();
        assertEquals(VmStatus.HALTED, vm.run(100));
        // 40 from wait plus 2 from read gives 42.
        assertEquals(42, vm.exitCode());
        // A halted machine cannot be resumed.
        assertThrows(IllegalStateException.class, () -> vm.resume(0));
        assertArrayEquals(new byte[] {2}, replay.hostState("input"));
    }

    /**
     * Builds a one-function program from the given body and ends it with UNREACHABLE at AT, so a
     * body that does not fault still faults there. It checks that the fault is the only diagnostic
     * and sits at AT, then returns a copy without a span so that rendering shows no location.
     */
    private static Diagnostic fault(int registers, int frameBytes, Consumer<FunctionAssembler> body) {
        var assembler = new BytecodeAssembler();
        FunctionAssembler main = assembler.function("main", 0, registers);
        main.frame(frameBytes);
        body.accept(main);
        main.at(AT);
        main.emit(Opcode.UNREACHABLE);
        assembler.entry(main);
        VirtualMachine vm = load(assembler.assemble());
        assertEquals(VmStatus.FAULTED, vm.run(100_000));
        Diagnostic fault = vm.fault();
        assertNotNull(fault);
        assertEquals(List.of(fault), vm.diagnostics());
        assertEquals(AT, fault.span());
        return new Diagnostic(fault.code(), fault.severity(), Span.NONE, fault.arguments(), fault.notes());
    }

    @Test
    void undefinedBehaviourTheMachineSeesFaultsAtItsSpan() {
        List<Diagnostic> faults = List.of(
                fault(3, 0, f -> {
                    f.constI32(0, 7);
                    f.constI32(1, 0);
                    f.at(AT);
                    f.emit(Opcode.DIV_S_I32, 2, 0, 1);
                }),
                fault(2, 0, f -> {
                    // Address 0 plus the load's offset 8 gives the 0x8 in the message.
                    f.constI64(0, 0);
                    f.at(AT);
                    f.emit(Opcode.LOAD_I32, 1, 0, 8);
                }),
                fault(2, 0, f -> {
                    f.constI32(0, Integer.MAX_VALUE);
                    f.constI32(1, 1);
                    f.at(AT);
                    f.emit(Opcode.ADD_I32, 0, 0, 1);
                }),
                fault(2, 0, f -> {
                    f.constI64(0, Long.MIN_VALUE);
                    f.constI64(1, -1);
                    f.at(AT);
                    f.emit(Opcode.DIV_S_I64, 0, 0, 1);
                }),
                fault(2, 8, f -> {
                    // The local's address plus 2^20 gives 0x103fe0, outside the 16384-byte memory.
                    f.emit(Opcode.ADDR_LOCAL, 0, 0);
                    f.constI64(1, 1 << 20);
                    f.emit(Opcode.ADD_U64, 0, 0, 1);
                    f.at(AT);
                    f.emit(Opcode.STORE_I64, 0, 0, 0);
                }),
                fault(1, 64, f -> {
                    f.at(AT);
                    // main calls itself with a 64-byte frame until the stack is exhausted.
                    f.call(0, 0, 0);
                }),
                fault(2, 0, f -> {
                    f.constI32(0, 0);
                    f.at(AT);
                    // The target register holds 0, which is the address of no function.
                    f.emit(Opcode.CALL_INDIRECT, 0, 1, 1);
                }),
                fault(1, 0, f -> {
                    f.at(AT);
                    f.emit(Opcode.TRAP, 3);
                }),
                fault(1, 0, f -> { }));
        var renderer = new DiagnosticRenderer(new SourceManager(), Messages.builtin(TelretraLocale.EN_US));
        // Rendered in list order, one line for each fault, none with a location.
        assertEquals("""
                error: division by zero [E4101]
                error: access through a null pointer (address 0x8) [E4103]
                error: signed overflow: the result of '+' does not fit in 32 bits [E4102]
                error: signed overflow: the result of '/' does not fit in 64 bits [E4102]
                error: access of 8 bytes at address 0x103fe0, outside the program's memory [E4104]
                error: stack overflow: 154 nested calls need more than the 12288-byte stack [E4105]
                error: call through 0x0, which is not the address of a function [E4106]
                error: the program stopped on trap 3 [E4107]
                error: control reached code marked unreachable [E4108]""", renderer.renderAll(faults));
    }
}
