/*
 * Hand-assembles small bytecode programs and checks which problems Verifier.verify reports, and in
 * what order. Program-wide problems come first with a function and pc of -1. Each function's
 * problems follow, sorted by pc.
 */
package telretra.lang.bytecode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telretra.lang.source.Span;

class VerifierTest {

    private static List<String> rules(BytecodeProgram program) {
        // Renders each problem as rule@function:pc, so one list equality covers the rule, its
        // place and the order. The map names bot_dig, yet the import declared with one argument is
        // still reported as unresolved.
        return Verifier.verify(program, Map.of("bot_dig", 0)).stream()
                .map(problem -> problem.rule() + "@" + problem.function() + ":" + problem.pc()).toList();
    }

    @Test
    void refusesOperandsThatReachOutsideTheirFunctionOrFrame() {
        var assembler = new BytecodeAssembler();
        assembler.importSyscall("bot_dig", "int bot_dig(int)", 1, 10);
        FunctionAssembler first = assembler.function("first", 0, 3);
        FunctionAssembler second = assembler.function("second", 1, 2);
        first.frame(8);
        // The instructions take 3, 3, 4, 4, 4 and 2 words, which puts the JUMP at pc 18 and the
        // second function's entry at pc 20. The syscall at pc 14 draws no problem.
        first.emit(Opcode.MOVE, 0, 3);                // pc 0: r3 is no register of three
        first.emit(Opcode.ADDR_LOCAL, 0, 8);          // pc 3: one past the frame
        first.call(1, 2, 0);                           // pc 6: fits the window r2
        first.call(1, 3, 0);                           // pc 10: window past the registers
        first.syscall(0, 2, 0);                        // pc 14
        // pc 20 is the second function's entry, so the target lies outside the function that
        // jumps.
        first.emit(Opcode.JUMP, 20);                   // pc 18: to the second function
        // The size operand -4 gives NEGATIVE_SIZE. With no return after it, the function is also
        // reported as FALLS_OFF_END with pc -1.
        second.emit(Opcode.MEMSET, 0, 1, -4);          // pc 20
        assembler.entry(first);
        BytecodeProgram program = assembler.assemble();
        assertEquals(List.of("UNRESOLVED_SYSCALL@-1:-1", "REGISTER_OUT_OF_RANGE@0:0",
                "FRAME_OFFSET_OUT_OF_RANGE@0:3", "CALL_WINDOW_OUT_OF_RANGE@0:10", "INVALID_JUMP_TARGET@0:18",
                "NEGATIVE_SIZE@1:20", "FALLS_OFF_END@1:-1"), rules(program));
        // With an empty map the same import is the first problem, and its toString gives the rule,
        // the syscall name and its argument count.
        assertEquals("UNRESOLVED_SYSCALL: bot_dig with 1 arguments",
                Verifier.verify(program, Map.of()).getFirst().toString());
    }

    @Test
    void refusesCodeThatDoesNotDecode() {
        Span[] spans = new Span[5];
        // Five words are split over four functions. f0 is a lone RET_VOID, f1 starts with the
        // undefined opcode 999, f2 holds a RET with no room for its operand, and f3 claims three
        // words from pc 4 of a five-word array.
        int[] code = {Opcode.RET_VOID.ordinal(), 999, Opcode.RET_VOID.ordinal(), Opcode.RET.ordinal(), 0};
        // The 7 in the entry position yields INVALID_ENTRY.
        var program = new BytecodeProgram(code, spans, List.of(
                info(0, 1), info(1, 2), info(3, 1), info(4, 3)), List.of(), List.of(), List.of(), 7, List.of());
        assertEquals(List.of("INVALID_ENTRY@-1:-1", "UNKNOWN_OPCODE@1:1", "TRUNCATED_INSTRUCTION@2:3",
                "INVALID_FUNCTION@3:-1"), rules(program));
        // instructionStarts still yields one set per declared function, four here, even where
        // decoding failed.
        assertEquals(4, Verifier.instructionStarts(program).size());
    }

    private static FunctionInfo info(int entryPc, int codeLength) {
        // Only the entry pc and code length vary; naming each function f plus its entry pc keeps
        // the functions apart.
        return new FunctionInfo("f" + entryPc, 0, 1, entryPc, codeLength, 0, Span.NONE, List.of(), List.of());
    }
}
