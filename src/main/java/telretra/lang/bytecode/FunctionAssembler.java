package telretra.lang.bytecode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telretra.lang.source.Span;

/**
 * Assembles one function's code. Jumps name {@link Label}s of this function; their absolute
 * targets are written when the program is assembled, into the last word of each jump.
 */
public final class FunctionAssembler {
    private final String name;
    private final int parameterCount;
    private final int registerCount;
    /**
     * code and spans grow together: spans[i] is the at-span that was current when word i was
     * written.
     */
    private int[] code = new int[64];
    private Span[] spans = new Span[64];
    private int size;
    private Span at = Span.NONE;
    /**
     * The declaration span, unlike at, which tags the instructions.
     */
    private Span span = Span.NONE;
    private int frameBytes;
    private final List<FunctionInfo.Region> regions = new ArrayList<>();
    private final List<FunctionInfo.RegisterName> registerNames = new ArrayList<>();
    /** Pairs of a code position and the label whose absolute pc goes there. */
    private final List<Fixup> fixups = new ArrayList<>();

    private record Fixup(int position, Label label) {
    }

    FunctionAssembler(String name, int parameterCount, int registerCount) {
        this.name = name;
        this.parameterCount = parameterCount;
        this.registerCount = registerCount;
    }

    public Label label() {
        return new Label(this);
    }

    /** Places {@code label} at the next instruction. */
    public void bind(Label label) {
        // A non-negative position means already bound.
        if (label.owner != this || label.position >= 0) {
            throw new IllegalArgumentException("Label of another function, or bound twice, in " + name);
        }
        label.position = size;
    }

    /** Sets the function's declaration span. */
    public void definedAt(Span span) {
        this.span = span;
    }

    /** Sets the frame size in bytes. */
    public void frame(int bytes) {
        frameBytes = bytes;
    }

    /** Names a frame slot for debuggers. */
    public void region(int offset, int size, String name, String typeSpelling, Span declaration, Span scope) {
        regions.add(new FunctionInfo.Region(offset, size, name, typeSpelling, declaration, scope));
    }

    /** Names a register for debuggers. */
    public void registerName(int register, String name, String typeSpelling, Span declaration, Span scope,
            boolean initialisedOnly) {
        registerNames.add(new FunctionInfo.RegisterName(register, name, typeSpelling, declaration, scope,
                initialisedOnly));
    }

    /** Sets the source span of the instructions that follow. */
    public void at(Span span) {
        at = span;
    }

    public void constI32(int destination, int value) {
        emit(Opcode.CONST_I32, destination, value);
    }

    public void constI64(int destination, long value) {
        // Low word first: 0x1_0000_0002 is written as 2, then 1.
        emit(Opcode.CONST_I64, destination, (int) value, (int) (value >>> 32));
    }

    /** Appends an instruction with its fixed operands. */
    public void emit(Opcode opcode, int... operands) {
        // SWITCH_I32 is refused here because its trailing pairs and label targets are written only
        // by switchI32.
        if (operands.length != opcode.operands().size() || opcode == Opcode.SWITCH_I32) {
            throw new IllegalArgumentException(opcode + " with " + operands.length + " operands in " + name);
        }
        word(opcode.ordinal());
        for (int operand : operands) {
            word(operand);
        }
    }

    public void call(int function, int window, int destination) {
        emit(Opcode.CALL, function, window, destination);
    }

    public void syscall(int syscall, int window, int destination) {
        emit(Opcode.SYSCALL, syscall, window, destination);
    }

    public void jump(Label target) {
        word(Opcode.JUMP.ordinal());
        target(target);
    }

    public void jumpIf(int condition, Label target) {
        word(Opcode.JUMP_IF.ordinal());
        word(condition);
        target(target);
    }

    public void jumpIfNot(int condition, Label target) {
        word(Opcode.JUMP_IFNOT.ordinal());
        word(condition);
        target(target);
    }

    /** Jumps to the target paired with the value's case, else to {@code defaultTarget}. */
    public void switchI32(int value, int[] values, Label[] targets, Label defaultTarget) {
        if (values.length != targets.length) {
            throw new IllegalArgumentException(values.length + " case values for " + targets.length + " targets");
        }
        word(Opcode.SWITCH_I32.ordinal());
        word(value);
        word(values.length);
        // Layout: opcode, value, count, default target, then the pairs; two cases take 4 + 2 * 2 =
        // 8 words.
        target(defaultTarget);
        for (int index = 0; index < values.length; index++) {
            word(values[index]);
            target(targets[index]);
        }
    }

    public void ret(int register) {
        emit(Opcode.RET, register);
    }

    public void retVoid() {
        emit(Opcode.RET_VOID);
    }

    private void target(Label label) {
        if (label.owner != this) {
            throw new IllegalArgumentException("Label of another function in " + name);
        }
        // The fixup records size before the placeholder is written, so it points at that word.
        fixups.add(new Fixup(size, label));
        // Placeholder until place writes the absolute pc; a label may be bound after the jumps to
        // it.
        word(-1);
    }

    private void word(int value) {
        if (size == code.length) {
            // Starting at 64, doubling never stays at zero capacity.
            code = Arrays.copyOf(code, size * 2);
            spans = Arrays.copyOf(spans, size * 2);
        }
        spans[size] = at;
        code[size++] = value;
    }

    int size() {
        return size;
    }

    /** Copies the code to {@code entryPc} of the program, with label targets made absolute. */
    FunctionInfo place(int[] program, Span[] programSpans, int entryPc) {
        // The caller must leave size words free from entryPc in both arrays.
        System.arraycopy(code, 0, program, entryPc, size);
        System.arraycopy(spans, 0, programSpans, entryPc, size);
        for (Fixup fixup : fixups) {
            if (fixup.label().position < 0) {
                throw new IllegalStateException("Unbound label in " + name);
            }
            // E.g. a label bound at 4 in a function placed at pc 100 becomes target 104.
            program[entryPc + fixup.position()] = entryPc + fixup.label().position;
        }
        // FunctionInfo copies the region and register name lists, so later calls on this assembler
        // do not change it.
        return new FunctionInfo(name, parameterCount, registerCount, entryPc, size, frameBytes, span, regions,
                registerNames);
    }
}
