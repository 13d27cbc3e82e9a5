/*
 * Checks the C library host calls by building, for each case, a bytecode program whose main makes
 * a list of calls in order and returns the value of the last one, then running it on the virtual
 * machine. load assembles that program around one 64-byte global buffer, value emits the code that
 * puts a single argument word into a register, and finish runs the machine to a halt and hands
 * back its exit code. The assembler and the constant counter are fields that load resets and value
 * reads, so value only works while load is building. Each test then reads console output, buffer
 * bytes or named host state.
 */
package telretra.lang.libc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import telretra.lang.bytecode.BytecodeAssembler;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.ConstantEntry;
import telretra.lang.bytecode.ConstantKind;
import telretra.lang.bytecode.FunctionAssembler;
import telretra.lang.bytecode.GlobalInfo;
import telretra.lang.bytecode.Opcode;
import telretra.lang.source.Span;
import telretra.lang.vm.SyscallDescriptor;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmMemory;
import telretra.lang.vm.VmOptions;
import telretra.lang.vm.VmStatus;

class LibcTest {

    private static final int BUFFER = 64;

    /// A byte of the program's one writable buffer.
    private record At(int offset) {
    }

    /// A host call. A String word is the address of that text, an [At] one of the buffer, an
    /// `Object[]` the variadic count and slot address the compiler passes (slots of the same kinds,
    /// Long or Double).
    private record Call(String name, Object... words) {
    }

    private BytecodeAssembler assembler;
    /**
     * Count of string constants added so far; value adds a constant and then refers to it by this
     * count, so the n-th String word of a program gets constant index n, counting from 0.
     */
    private int constants;

    /// A program that makes the calls in turn, the buffer holding `buffer`, and returns the last
    /// result.
    private VirtualMachine load(String buffer, Call... calls) {
        assembler = new BytecodeAssembler();
        constants = 0;
        assembler.global(new GlobalInfo("buffer", BUFFER, 16, buffer.getBytes(StandardCharsets.ISO_8859_1),
                "char[64]", false, Span.NONE));
        FunctionAssembler main = assembler.function("main", 0, 8);
        // Registers 6 and 7 are held back, so a call's own words must fit in registers 0 to 5.
        // Register 6 builds slot values and At addresses. Register 7 takes each call's result and
        // also serves as scratch for At slots, which is harmless because the next syscall
        // overwrites it.
        int scratch = 6;
        int result = 7;
        // Largest variadic slot area in bytes over all calls; every call's slots start at local
        // offset 0, so they share one area and the frame only needs the biggest, e.g. 176 bytes
        // for 22 slots.
        int frame = 0;
        // The loop index doubles as the import index, since each call imports its syscall once and
        // in order, even when a name repeats as with the two printf calls.
        for (int index = 0; index < calls.length; index++) {
            Call call = calls[index];
            SyscallDescriptor descriptor = Libc.descriptors().stream()
                    .filter(d -> d.name().equals(call.name())).findFirst().orElseThrow();
            assembler.importSyscall(call.name(), call.name(), descriptor.argumentCount(), descriptor.cost());
            int register = 0;
            for (Object word : call.words()) {
                // A variadic array becomes two words: the slot count, then the address of the
                // slots in the local frame, or 0 when there are none. Each slot is stored 8 bytes
                // apart, so {42, -42} gives count 2, with 42 at offset 0 and -42 at offset 8.
                if (word instanceof Object[] slots) {
                    main.constI64(register++, slots.length);
                    main.constI64(register, 0);
                    if (slots.length > 0) {
                        main.emit(Opcode.ADDR_LOCAL, register, 0);
                    }
                    for (int slot = 0; slot < slots.length; slot++) {
                        value(main, scratch, slots[slot], result);
                        main.emit(Opcode.STORE_I64, register, scratch, 8 * slot);
                    }
                    frame = Math.max(frame, 8 * slots.length);
                    register++;
                } else {
                    value(main, register++, word, scratch);
                }
            }
            // Each result lands in register 7, so after the loop it holds the last call's value,
            // which main returns.
            main.syscall(index, 0, result);
        }
        main.ret(result);
        main.frame(frame);
        assembler.entry(main);
        BytecodeProgram program = assembler.assemble();
        return VirtualMachine.load(program, Libc.descriptors(),
                VmOptions.forTier(1 << 16, VmMemory.staticBytes(program))).orThrow();
    }

    private void value(FunctionAssembler main, int register, Object word, int scratch) {
        switch (word) {
            case String text -> {
                assembler.constant(new ConstantEntry((text + "\0").getBytes(StandardCharsets.ISO_8859_1), 1,
                        ConstantKind.STRING));
                main.emit(Opcode.ADDR_CONST, register, constants++);
            }
            case At at -> {
                main.emit(Opcode.ADDR_GLOBAL, register, 0);
                main.constI64(scratch, at.offset());
                main.emit(Opcode.ADD_I64, register, register, scratch);
            }
            // Doubles travel as their raw IEEE bits; this case must come before default, where
            // longValue would truncate 2.5 to 2.
            case Double number -> main.constI64(register, Double.doubleToRawLongBits(number));
            case Character c -> main.constI64(register, c);
            default -> main.constI64(register, ((Number) word).longValue());
        }
    }

    private static long buffer(VirtualMachine vm) {
        return VmMemory.staticBytes(vm.program()) - BUFFER;
    }

    private static String text(VirtualMachine vm, int offset) {
        return new String(vm.memory().cString(buffer(vm) + offset), StandardCharsets.ISO_8859_1);
    }

    /// Runs the machine on and returns its result.
    private static int finish(VirtualMachine vm) {
        assertEquals(VmStatus.HALTED, vm.run(1_000_000), () -> String.valueOf(vm.fault()));
        return vm.exitCode();
    }

    private int run(String buffer, Call... calls) {
        return finish(load(buffer, calls));
    }

    @Test
    void printfFormatsLikeC() {
        VirtualMachine vm = load("", new Call("printf",
                "[%d|%5d|%-5d|%05d|%+d|% d|%.3d|%.0d|%x|%#X|%04x|%o|%#o|%u|%hhd|%lld|%c|%5.2s|%*d|%%|%-3c|%s]\n",
                new Object[] {42, -42, 42, -42, 42, 42, 7, 0, 255, 255, 255, 8, 8, -1, 300, Long.MIN_VALUE, 'A',
                    "hello", 4, 9, 'z', 0}), new Call("printf",
                "%f %.2f %8.3f %-8.1f| %e %.0e %g %g %g %G %f %05.1f %+.1f %#.0f %g\n",
                new Object[] {3.14159, 2.675, -1.5, 0.25, 12345.678, 15000.0, 0.0001, 1234567.0, 100.0, 1e-10,
                    Double.POSITIVE_INFINITY, -2.0, 0.05, 3.0, 0.0}), new Call("puts", "done"),
                new Call("putchar", 'x'));
        assertEquals('x', finish(vm));
        // Worked cases: %hhd of 300 prints 44 (300 - 256), %u of -1 prints 4294967295 as a 32-bit
        // value, %.0d of 0 prints nothing, %5.2s right-aligns "he" in five columns, %*d takes
        // width 4 from the slots, and a 0 passed to %s prints (null).
        assertEquals("[42|  -42|42   |-0042|+42| 42|007||ff|0XFF|00ff|10|010|4294967295|44|-9223372036854775808|A|"
                + "   he|   9|%|z  |(null)]\n"
                + "3.141590 2.67   -1.500 0.2     | 1.234568e+04 2e+04 0.0001 1.23457e+06 100 1E-10 inf -02.0 +0.1 "
                + "3. 0\ndone\nx", vm.consoleOutput());
        // printf returns the count of bytes written, and "seven and 7" is 11.
        assertEquals(11, run("", new Call("printf", "%s and %d", new Object[] {"seven", 7})));
    }

    @Test
    void stringFunctionsGiveCsResults() {
        assertEquals(5, run("", new Call("strlen", "hello")));
        assertEquals(0, run("", new Call("strlen", "")));
        assertEquals(0, run("", new Call("strcmp", "abc", "abc")));
        assertEquals(-1, Integer.signum(run("", new Call("strcmp", "ab", "abc"))));
        // Bytes compare as unsigned chars.
        assertEquals(1, Integer.signum(run("", new Call("strcmp", "\u00ff", "a"))));
        assertEquals(0, run("", new Call("strncmp", "abcX", "abcY", 3)));
        assertEquals(-1, Integer.signum(run("", new Call("strncmp", "abcX", "abcY", 4))));

        VirtualMachine vm = load("zzzzzzzzzzzzzzzzzzzz", new Call("strcpy", new At(0), "ab"),
                new Call("strcat", new At(0), "cd"), new Call("strncat", new At(0), "efgh", 2),
                new Call("strncpy", new At(10), "xy", 5), new Call("strncpy", new At(16), "long", 2));
        assertEquals(buffer(vm) + 16, finish(vm));
        assertEquals("abcdef", text(vm, 0));
        // strncpy pads with NUL up to its count, so "xy" into 5 bytes gives xy and three NULs
        // while byte 15 keeps its 'z'. At offset 16 only "lo" is copied, the 'z' bytes at 18 and
        // 19 stay, and the zero byte past the first twenty ends the text.
        assertArrayEquals("xy\0\0\0z".getBytes(StandardCharsets.ISO_8859_1),
                vm.memory().read(buffer(vm) + 10, 6));
        // strncpy adds no NUL when the source is longer.
        assertEquals("lozz", text(vm, 16));
    }

    @Test
    void scanfWaitsForLinesAndStoresWhatItConverts() {
        VirtualMachine vm = load("", new Call("scanf", "%d %d", new Object[] {new At(0), new At(4)}));
        // With no input yet the call suspends; Stdin.deliver supplies a line, and retry lets the
        // pending call run again.
        assertEquals(VmStatus.SUSPENDED, vm.run(1_000));
        Stdin.deliver(vm, " 12");
        vm.retry();
        // The second number is still missing, and nothing is stored yet.
        assertEquals(VmStatus.SUSPENDED, vm.run(1_000));
        assertEquals(0, vm.memory().load(buffer(vm), 4));
        Stdin.deliver(vm, "-7 rest");
        vm.retry();
        assertEquals(2, finish(vm));
        assertEquals(12, (int) vm.memory().load(buffer(vm), 4));
        assertEquals(-7, (int) vm.memory().load(buffer(vm) + 4, 4));
        // Delivered text gains a trailing newline, and whatever scanf did not consume stays in the
        // "libc.stdin" host state for later reads.
        assertArrayEquals(" rest\n".getBytes(StandardCharsets.US_ASCII), vm.hostState("libc.stdin"));

        vm = load("", new Call("scanf", "%x,%lf %3s%c%hhd", new Object[] {new At(0), new At(8), new At(16),
            new At(20), new At(21)}));
        vm.run(1_000);
        Stdin.deliver(vm, "0x1F,2.5e1 abcdefg");
        vm.retry();
        // %hhd finds no number where "efg" stands: a matching failure after four assignments.
        assertEquals(4, finish(vm));
        assertEquals(31, vm.memory().load(buffer(vm), 4));
        assertEquals(25.0, Double.longBitsToDouble(vm.memory().load(buffer(vm) + 8, 8)));
        // %3s stops after three bytes and writes a NUL at offset 19, so %c then takes 'd' without
        // skipping anything.
        assertEquals("abc", text(vm, 16));
        assertEquals('d', vm.memory().load(buffer(vm) + 20, 1));

        // The end of input before any conversion gives EOF.
        vm = load("", new Call("scanf", "%d", new Object[] {new At(0)}));
        vm.run(1_000);
        Stdin.endRead(vm);
        vm.retry();
        assertEquals(-1, finish(vm));
    }

    @Test
    void getcharReadsBytesThenEofOnceTheReadIsEnded() {
        VirtualMachine vm = load("", new Call("getchar"), new Call("getchar"), new Call("getchar"));
        assertEquals(VmStatus.SUSPENDED, vm.run(1_000));
        Stdin.deliver(vm, "A");
        vm.retry();
        // 'A' and the newline, then the third read waits again.
        assertEquals(VmStatus.SUSPENDED, vm.run(1_000));
        Stdin.endRead(vm);
        vm.retry();
        assertEquals(-1, finish(vm));
    }

    @Test
    void stderrWritesAreRecordedAsConsoleRanges() {
        VirtualMachine vm = load("", new Call("printf", "out", new Object[0]),
                new Call("fprintf", 2, "er%s", new Object[] {"r"}), new Call("fprintf", 2, "!", new Object[0]),
                new Call("fprintf", 1, "\n", new Object[0]), new Call("fprintf", 2, "x", new Object[0]),
                new Call("fprintf", 5, "lost", new Object[0]));
        assertEquals(-1, finish(vm));
        assertEquals("outerr!\nx", vm.consoleOutput());
        // Ranges are start and end offsets into the console text. "err" and "!" cover 3 to 7 as
        // one range because they adjoin. The "\n" sent to stream 1 falls outside any range, "x"
        // covers 8 to 9, and nothing is recorded for stream 5.
        assertArrayEquals(new int[] {3, 7, 8, 9}, Stdio.stderrRanges(vm.hostState("libc.stderr")));
        assertArrayEquals(new int[0], Stdio.stderrRanges(null));
    }
}
