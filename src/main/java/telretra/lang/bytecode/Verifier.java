/*
 * Checks a loaded program's header tables and each function's code, and collects every broken rule
 * instead of stopping at the first. verify checks the entry index and the syscall imports, then
 * runs one FunctionCheck per function, and all of them append to one shared problem list. Each
 * FunctionCheck first decodes the whole function into a set of instruction starts, then checks
 * every instruction's operands against that set and the program's tables. instructionStarts reuses
 * the same decoding for callers that only need instruction boundaries.
 */
package telretra.lang.bytecode;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks that a program can run without the machine ever reading past its code, tables,
 * registers or frame: every rule of {@link VerificationRule}.
 */
public final class Verifier {
    /** The opcodes after which control never reaches the next word. */
    private static final Set<Opcode> ENDS_FLOW = Set.of(Opcode.JUMP, Opcode.SWITCH_I32, Opcode.RET,
            Opcode.RET_VOID, Opcode.TRAP, Opcode.UNREACHABLE);

    private Verifier() {}

    /**
     * Returns every broken rule.
     *
     * @param program the program
     * @param host    the host's argument count for each function name it provides
     * @return the problems, empty when the program may run
     */
    public static List<VerificationProblem> verify(BytecodeProgram program, Map<String, Integer> host) {
        List<VerificationProblem> problems = new ArrayList<>();
        if (program.entryFunction() < 0 || program.entryFunction() >= program.functions().size()) {
            problems.add(new VerificationProblem(-1, -1, VerificationRule.INVALID_ENTRY,
                    "entry function " + program.entryFunction()));
        }
        // An import fails when the host lacks its name or gives another argument count; an import
        // of 2 arguments against a host entry of 3 is reported.
        for (BytecodeProgram.SyscallImport syscall : program.syscalls()) {
            Integer arguments = host.get(syscall.name());
            if (arguments == null || arguments != syscall.argumentCount()) {
                problems.add(new VerificationProblem(-1, -1, VerificationRule.UNRESOLVED_SYSCALL,
                        syscall.name() + " with " + syscall.argumentCount() + " arguments"));
            }
        }
        for (int index = 0; index < program.functions().size(); index++) {
            new FunctionCheck(program, index, problems).run();
        }
        return problems;
    }

    /**
     * Returns, for each function, the offsets from its entry pc at which its instructions start.
     * Decoding stops at a word that is no instruction.
     */
    public static List<BitSet> instructionStarts(BytecodeProgram program) {
        // Each BitSet holds offsets relative to the function's entry pc, so offset 0 is always the
        // first instruction.
        List<BitSet> starts = new ArrayList<>(program.functions().size());
        for (FunctionInfo function : program.functions()) {
            BitSet offsets = new BitSet();
            decode(program.code(), function, offsets);
            starts.add(offsets);
        }
        return starts;
    }

    /**
     * Marks the instruction starts of {@code function} and returns the pc where decoding stopped:
     * the function's end, or the start of an instruction that is unknown or runs past it.
     */
    private static int decode(int[] code, FunctionInfo function, BitSet offsets) {
        // The end is clamped to the code array so that a function whose declared length overruns
        // the program can still be decoded up to the array's end.
        int end = Math.min(code.length, function.entryPc() + function.codeLength());
        int pc = Math.max(function.entryPc(), 0);
        while (pc < end) {
            Opcode opcode = Opcode.decode(code[pc]);
            // The fixed part must fit before length is called, because length reads SWITCH_I32's
            // count from the third word.
            if (opcode == null || pc + opcode.fixedLength() > end) {
                return pc;
            }
            int length = opcode.length(code, pc);
            // A negative switch count makes the length shorter than the fixed part: a count of -3
            // gives 4 - 6 = -2 words, so decoding stops here.
            if (length < opcode.fixedLength() || pc + length > end) {
                return pc;
            }
            offsets.set(pc - function.entryPc());
            pc += length;
        }
        return pc;
    }

    /** The checks of one function's code. */
    private static final class FunctionCheck {
        private final BytecodeProgram program;
        private final int index;
        private final FunctionInfo function;
        private final List<VerificationProblem> problems;
        private final BitSet starts = new BitSet();
        /**
         * The pc of the instruction being checked, read by report; -1 when a problem belongs to
         * the function as a whole.
         */
        private int pc = -1;

        FunctionCheck(BytecodeProgram program, int index, List<VerificationProblem> problems) {
            this.program = program;
            this.index = index;
            this.function = program.function(index);
            this.problems = problems;
        }

        void run() {
            int[] code = program.code();
            // With a bad header the code range cannot be trusted, so no further checks run for
            // this function.
            if (function.entryPc() < 0 || function.codeLength() < 0
                    || function.entryPc() + function.codeLength() > code.length
                    || function.parameterCount() > function.registerCount() || function.frameBytes() < 0) {
                report(VerificationRule.INVALID_FUNCTION, "code [" + function.entryPc() + ", +"
                        + function.codeLength() + "), " + function.parameterCount() + " parameters, "
                        + function.registerCount() + " registers, frame " + function.frameBytes());
                return;
            }
            int end = function.entryPc() + function.codeLength();
            // All starts must be known before any operand is checked, because a forward jump
            // targets an instruction that has not been checked yet.
            pc = decode(code, function, starts);
            // Decoding stopped early, so the rest of the code has no known boundaries; only the
            // stopping instruction is reported.
            if (pc < end) {
                Opcode opcode = Opcode.decode(code[pc]);
                report(opcode == null ? VerificationRule.UNKNOWN_OPCODE : VerificationRule.TRUNCATED_INSTRUCTION,
                        opcode == null ? "word " + code[pc] : opcode.name());
                return;
            }
            // Starts are visited in increasing order, so after the loop last is the function's
            // final instruction; it stays null for empty code.
            Opcode last = null;
            for (int offset = starts.nextSetBit(0); offset >= 0; offset = starts.nextSetBit(offset + 1)) {
                pc = function.entryPc() + offset;
                last = Opcode.decode(code[pc]);
                check(code, last);
            }
            // JUMP_IF, JUMP_IFNOT, CALL and SYSCALL can fall through, so a function ending in one
            // of them is reported.
            if (last == null || !ENDS_FLOW.contains(last)) {
                // A pc of -1 makes the problem print as belonging to the whole function rather
                // than to one instruction.
                pc = -1;
                report(VerificationRule.FALLS_OFF_END, "control runs past the last instruction");
            }
        }

        private void check(int[] code, Opcode opcode) {
            List<Opcode.Operand> operands = opcode.operands();
            for (int position = 0; position < operands.size(); position++) {
                operand(operands.get(position), code[pc + 1 + position]);
            }
            switch (opcode) {
                // When the callee index is out of range, the operand check has already reported
                // it, so 0 arguments are assumed here.
                case CALL -> window(code[pc + 2], code[pc + 1] >= 0 && code[pc + 1] < program.functions().size()
                        ? program.function(code[pc + 1]).parameterCount() : 0);
                case SYSCALL -> window(code[pc + 2], code[pc + 1] >= 0 && code[pc + 1] < program.syscalls().size()
                        ? program.syscalls().get(code[pc + 1]).argumentCount() : 0);
                // An indirect callee is not known statically, so only the single result slot is
                // required.
                case CALL_INDIRECT -> window(code[pc + 2], 0);
                case SWITCH_I32 -> {
                    for (int pair = 0; pair < code[pc + 2]; pair++) {
                        // Pair p starts at pc + 4 + 2p, with its case value first and its target
                        // second; pair 0's target is at pc + 5.
                        operand(Opcode.Operand.TARGET, code[pc + opcode.fixedLength() + 2 * pair + 1]);
                    }
                }
                default -> {
                }
            }
        }

        private void operand(Opcode.Operand kind, int value) {
            switch (kind) {
                case REGISTER -> {
                    if (value < 0 || value >= function.registerCount()) {
                        report(VerificationRule.REGISTER_OUT_OF_RANGE, "r" + value + " of " + function.registerCount());
                    }
                }
                case SIZE -> {
                    if (value < 0) {
                        report(VerificationRule.NEGATIVE_SIZE, Integer.toString(value));
                    }
                }
                case FRAME_OFFSET -> {
                    // An empty frame rejects every offset, because no offset is below 0.
                    if (value < 0 || value >= function.frameBytes()) {
                        report(VerificationRule.FRAME_OFFSET_OUT_OF_RANGE,
                                "offset " + value + " of a " + function.frameBytes() + "-byte frame");
                    }
                }
                case GLOBAL -> index(kind, value, program.globals().size());
                case CONSTANT -> index(kind, value, program.constants().size());
                case FUNCTION -> index(kind, value, program.functions().size());
                case SYSCALL -> index(kind, value, program.syscalls().size());
                case TARGET -> {
                    // Targets are absolute pcs. With entry pc 100, a target of 103 is checked as
                    // offset 3 and must be a marked start, not an operand word.
                    int offset = value - function.entryPc();
                    if (offset < 0 || offset >= function.codeLength() || !starts.get(offset)) {
                        report(VerificationRule.INVALID_JUMP_TARGET, "target " + value);
                    }
                }
                case IMMEDIATE, WINDOW, COUNT -> {
                    // Windows are checked with their calls; decoding already bounded the count.
                }
            }
        }

        private void index(Opcode.Operand kind, int value, int size) {
            if (value < 0 || value >= size) {
                report(VerificationRule.INDEX_OUT_OF_RANGE, kind + " " + value + " of " + size);
            }
        }

        /** The window and its arguments, at least one slot for the result, lie inside the frame. */
        private void window(int window, int arguments) {
            // With 8 registers, window r6 with 3 arguments needs r6 to r8 and is reported, while
            // window r7 with 0 arguments still fits its one result slot.
            if (window < 0 || window + Math.max(arguments, 1) > function.registerCount()) {
                report(VerificationRule.CALL_WINDOW_OUT_OF_RANGE, "window r" + window + " with " + arguments
                        + " arguments, " + function.registerCount() + " registers");
            }
        }

        private void report(VerificationRule rule, String detail) {
            problems.add(new VerificationProblem(index, pc, rule, detail));
        }
    }
}
