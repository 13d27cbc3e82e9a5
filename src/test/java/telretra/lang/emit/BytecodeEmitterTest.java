/*
 * Emits bytecode from the hand-built IR of IrFunctionBuilderTest.sample and checks that Verifier
 * finds nothing. It then inspects sum's instruction sequence, its resolved jump targets and its
 * syscall operands. It also checks the relocated global, the spans and the register names.
 */
package telretra.lang.emit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static telretra.lang.bytecode.Opcode.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.bytecode.Opcode;
import telretra.lang.bytecode.Verifier;
import telretra.lang.ir.IrFunctionBuilderTest;
import telretra.lang.ir.IrModule;
import telretra.lang.source.Span;

class BytecodeEmitterTest {

    @Test
    void emitsAVerifiedProgramWithResolvedLabelsAndRelocations() {
        IrModule module = IrFunctionBuilderTest.sample();
        BytecodeProgram program = BytecodeEmitter.emit(module);
        assertEquals(List.of(), Verifier.verify(program, Map.of("putchar", 1)));

        // The loop head falls through into its body, and the call window sits past the IR registers.
        FunctionInfo sum = program.function(0);
        // The emitted function has ten registers, one more than the IR's nine.
        assertEquals(10, sum.registerCount());
        List<Integer> starts = new ArrayList<>();
        List<Opcode> opcodes = new ArrayList<>();
        // Offsets in the first set are relative to sum's entry, so adding entryPc gives absolute
        // pcs.
        BitSet offsets = Verifier.instructionStarts(program).getFirst();
        offsets.stream().forEach(offset -> {
            starts.add(sum.entryPc() + offset);
            opcodes.add(Opcode.decode(program.code()[sum.entryPc() + offset]));
        });
        assertEquals(List.of(CONST_I32, ADDR_LOCAL, ADDR_CONST, MEMCPY, LT_S_I32, JUMP_IFNOT, CONST_I32, ADD_I32,
                MOVE, CALL, MOVE, SYSCALL, JUMP, ADDR_GLOBAL, LOAD_I8_S, ADDR_LOCAL, STORE_I8, RET), opcodes);
        int[] code = program.code();
        // JUMP_IFNOT's third word is the pc of ADDR_GLOBAL, which starts the exit block. The back
        // JUMP's operand is the pc of LT_S_I32, the loop head, so labels have become absolute pcs.
        assertEquals(starts.get(13), code[starts.get(5) + 2]);
        assertEquals(starts.get(4), code[starts.get(12) + 1]);
        // The SYSCALL spans four words: the opcode and syscall index 0, then register 9 twice, the
        // first register past the IR's nine.
        assertArrayEquals(new int[] {SYSCALL.ordinal(), 0, 9, 9}, Arrays.copyOfRange(code,
                starts.get(11), starts.get(12)));

        // The global's relocation points one byte into the first string, which starts the static area.
        assertArrayEquals(new byte[] {1, 0x10, 0, 0, 0, 0, 0, 0}, program.globals().getFirst().initialBytes());
        // The IR global's own bytes stay all zero after emitting; the relocated value appears only
        // in the program's global.
        assertArrayEquals(new byte[8], module.globals().getFirst().initialBytes());
        FunctionInfo twice = program.findFunction("twice");
        // The span at twice's entry pc is that of its add instruction, 50 to 55, while the
        // function keeps its own 30 to 35.
        assertEquals(new Span(0, 50, 55), program.spanAt(twice.entryPc()));
        assertEquals(new Span(0, 30, 35), twice.span());
        // Only registers named in the IR are listed, in register order.
        assertEquals(List.of("n", "total"), sum.registerNames().stream().map(FunctionInfo.RegisterName::name).toList());
    }
}
