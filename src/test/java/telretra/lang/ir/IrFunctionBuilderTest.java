/*
 * Builds IR functions by hand with IrFunctionBuilder and checks the builder's rules, IrVerifier's
 * findings and IrPrinter's text. A builder starts in block b0, and newBlock reserves later blocks.
 * switchTo moves emission to a block, and terminate closes the current block. build then takes the
 * first temporary register and the register count. sample also serves BytecodeEmitterTest as its
 * input module.
 */
package telretra.lang.ir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.lang.source.Span;

public class IrFunctionBuilderTest {

    private static final Span AT = Span.NONE;

    /** A module of two functions, a loop and a call, a string and a global pointing into it. */
    public static IrModule sample() {
        // Function id 1, with span 30 to 35, which the printer shows as main.c:30.
        var twice = new IrFunctionBuilder(1, "twice", "int twice(int x)", List.of(IrType.I32), new Span(0, 30, 35));
        twice.nameRegister(0, "x", "int", IrType.I32, new Span(0, 40, 41), Span.NONE);
        // Computes r1 = r0 + r0. Its span of 50 to 55 makes the printer append main.c:50 to this
        // line.
        twice.emit(new IrInstruction.Binary(1, IrBinaryOp.ADD, IrType.I32, 0, 0, new Span(0, 50, 55)));
        twice.terminate(new IrTerminator.Return(1, new Span(0, 50, 55)));

        var sum = new IrFunctionBuilder(0, "sum", "int sum(int n)", List.of(IrType.I32), new Span(0, 0, 3));
        sum.nameRegister(0, "n", "int", IrType.I32, AT, AT);
        sum.nameRegister(1, "total", "int", IrType.I32, AT, AT, "int total");
        // buffer goes at offset 0 with size 3. slot needs alignment 8, so it lands at 8, which
        // ends the frame at 16 bytes.
        int buffer = sum.addLocal("buffer", "char[3]", 3, 1, AT);
        int slot = sum.addLocal("slot", "long", 8, 8, AT, AT);
        // The three blocks become b1, b2 and b3 after the entry block b0.
        int loop = sum.newBlock();
        int body = sum.newBlock();
        int exit = sum.newBlock();
        sum.emit(IrInstruction.Const.i32(1, 0, AT));
        // The entry block copies three bytes of string 0 into slot, then jumps to the loop head.
        sum.emit(new IrInstruction.LocalAddress(2, slot, AT));
        sum.emit(new IrInstruction.StringAddress(3, 0, AT));
        sum.emit(new IrInstruction.MemoryCopy(2, 3, 3, AT));
        sum.terminate(new IrTerminator.Jump(loop, AT));
        sum.switchTo(loop);
        // The loop runs while total < n. The body adds one and passes the sum to function 1,
        // twice, whose result replaces total.
        sum.emit(new IrInstruction.Binary(4, IrBinaryOp.LT_S, IrType.I32, 1, 0, AT));
        sum.terminate(new IrTerminator.Branch(4, body, exit, AT));
        sum.switchTo(body);
        sum.emit(IrInstruction.Const.i32(5, 1, AT));
        sum.emit(new IrInstruction.Binary(5, IrBinaryOp.ADD, IrType.I32, 1, 5, AT));
        sum.emit(new IrInstruction.Call(1, IrType.I32, 1, List.of(5), AT));
        // A result register of -1 with a null type prints as a syscall with no destination.
        sum.emit(new IrInstruction.Syscall(-1, null, 0, List.of(1), AT));
        sum.terminate(new IrTerminator.Jump(loop, AT));
        sum.switchTo(exit);
        sum.emit(new IrInstruction.GlobalAddress(6, 0, AT));
        // A signed byte load at offset 1, printed as [r6+1]; the byte is then stored into the
        // start of buffer.
        sum.emit(new IrInstruction.Load(7, IrMemoryType.I8, true, 6, 1, AT));
        sum.emit(new IrInstruction.LocalAddress(8, buffer, AT));
        sum.emit(new IrInstruction.Store(IrMemoryType.I8, 8, 7, 0, AT));
        sum.terminate(new IrTerminator.Return(1, AT));

        // Eight zero bytes, with one relocation at offset 0 to string 0 plus 1.
        var global = new IrGlobal(0, "message", "const char *", 8, 8, new byte[8],
                List.of(new IrRelocation(0, IrRelocation.Kind.STRING, 0, 1)), true, AT, IrLinkage.EXTERNAL, false);
        return new IrModule(List.of(global), List.of(new IrString(0, "hi\0".getBytes(), 1)),
                List.of(new IrSyscall(0, "putchar", "int putchar(int)", 1, 5, AT)),
                List.of(sum.build(2, 9), twice.build(1, 2)), 0, List.of("main.c"));
    }

    @Test
    void builtModulePrintsAndVerifies() {
        IrModule module = sample();
        // The printout lists strings, globals and syscalls, then each function with its locals,
        // named registers and blocks.
        assertEquals(List.of(), IrVerifier.verify(module));
        assertEquals("""
                module (sources: main.c)
                string 0 align 1 "hi\\0"
                global 0 message : const char *, 8 bytes, align 8, const, data 0000000000000000
                  reloc @0 -> string 0 + 1
                syscall 0 putchar "int putchar(int)" args 1 cost 5

                function 0 sum : int sum(int n), params 1, temps from 2, registers 9, frame 16 bytes, entry ; main.c:0
                  local 0 buffer : char[3] @0 size 3 align 1
                  local 1 slot : long @8 size 8 align 8
                  r0 = n : int (i32)
                  r1 = total : int (i32)
                  b0:
                    r1 = const.i32 0
                    r2 = addr.local 1
                    r3 = addr.string 0
                    memcpy r2, r3, 3
                    jump b1
                  b1:
                    r4 = lt_s.i32 r1, r0
                    branch r4, b2, b3
                  b2:
                    r5 = const.i32 1
                    r5 = add.i32 r1, r5
                    r1 = i32 call 1(r5)
                    syscall 0(r1)
                    jump b1
                  b3:
                    r6 = addr.global 0
                    r7 = load.i8.s [r6+1]
                    r8 = addr.local 0
                    store.i8 [r8], r7
                    return r1

                function 1 twice : int twice(int x), params 1, temps from 1, registers 2, frame 0 bytes ; main.c:30
                  r0 = x : int (i32)
                  b0:
                    r1 = add.i32 r0, r0                     ; main.c:50
                    return r1
                """, IrPrinter.print(module));
    }

    @Test
    void verifierReportsTypeAndDefinitionFaults() {
        var fn = new IrFunctionBuilder(0, "f", "long f(long a)", List.of(IrType.I64), AT);
        int late = fn.newBlock();
        // EQ on I64 operands leaves r1 holding I32, so the I64 ADD that reads r1 is the problem at
        // block 0, index 1. The DIV at I32 is refused at index 2.
        fn.emit(new IrInstruction.Binary(1, IrBinaryOp.EQ, IrType.I64, 0, 0, AT));
        fn.emit(new IrInstruction.Binary(2, IrBinaryOp.ADD, IrType.I64, 1, 0, AT));
        fn.emit(new IrInstruction.Binary(2, IrBinaryOp.DIV, IrType.I32, 1, 1, AT));
        fn.terminate(new IrTerminator.Branch(0, late, late, AT));
        fn.switchTo(late);
        // build(1, 5) makes r1 onward temporaries, and r4 is written nowhere, so this Move's read
        // is reported at block 1, index 0. The Branch on the parameter r0 draws nothing.
        fn.emit(new IrInstruction.Move(3, IrType.I64, 4, AT));
        fn.terminate(new IrTerminator.Return(1, AT));
        var module = new IrModule(List.of(), List.of(), List.of(), List.of(fn.build(1, 5)), 0, List.of());
        assertEquals(List.of(
                new IrProblem(0, 0, 1, "r1 holds I32 where I64 is expected"),
                new IrProblem(0, 0, 2, "DIV does not support I32"),
                new IrProblem(0, 1, 0, "temporary r4 read before it is written on every path")),
                IrVerifier.verify(module));
    }

    @Test
    void dropsOnlyADeadCurrentBlockAndRenumbersTheRest() {
        var fn = new IrFunctionBuilder(0, "f", "void f(void)", List.of(), AT);
        // dead has no predecessor, while target is reached from the entry block's jump.
        int dead = fn.newBlock();
        int target = fn.newBlock();
        fn.terminate(new IrTerminator.Jump(target, AT));
        fn.switchTo(target);
        // The current block is reachable, so nothing is dropped.
        assertFalse(fn.dropCurrentBlockIfDead());
        fn.terminate(new IrTerminator.Return(-1, AT));
        // Once the current block is terminated, emitting into it throws.
        assertThrows(IllegalStateException.class, () -> fn.emit(IrInstruction.Const.i32(0, 1, AT)));
        fn.switchTo(dead);
        // The unterminated dead block makes build throw.
        assertThrows(IllegalStateException.class, () -> fn.build(0, 0));
        // Dropping the dead block leaves the builder terminated. The built function keeps two
        // blocks, with the entry's jump renumbered from target 2 to 1.
        assertTrue(fn.dropCurrentBlockIfDead());
        assertTrue(fn.isTerminated());
        IrFunction built = fn.build(0, 0);
        assertEquals(2, built.blocks().size());
        assertEquals(new IrTerminator.Jump(1, AT), built.blocks().getFirst().terminator());
    }
}
