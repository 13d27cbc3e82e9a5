package telretra.lang.bytecode;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * A whole program: the code of every function in one word array, and the tables the code's
 * operands index. Made by {@link BytecodeAssembler}; never changes.
 */
public final class BytecodeProgram {
    /**
     * Parallel to code: spans[pc] is the span of the instruction whose word sits at pc. Both
     * arrays are kept as given, unlike the lists below.
     */
    private final int[] code;
    private final Span[] spans;
    private final List<FunctionInfo> functions;
    private final List<GlobalInfo> globals;
    private final List<ConstantEntry> constants;
    private final List<SyscallImport> syscalls;
    private final int entryFunction;
    private final List<String> sourcePaths;

    BytecodeProgram(int[] code, Span[] spans, List<FunctionInfo> functions, List<GlobalInfo> globals,
            List<ConstantEntry> constants, List<SyscallImport> syscalls, int entryFunction, List<String> sourcePaths) {
        this.code = code;
        this.spans = spans;
        // List.copyOf takes a snapshot and rejects null elements, so later changes to the caller's
        // lists do not reach the program.
        this.functions = List.copyOf(functions);
        this.globals = List.copyOf(globals);
        this.constants = List.copyOf(constants);
        this.syscalls = List.copyOf(syscalls);
        this.entryFunction = entryFunction;
        this.sourcePaths = List.copyOf(sourcePaths);
    }

    /** A host function the program calls through {@link Opcode#SYSCALL}. */
    public record SyscallImport(String name, String signature, int argumentCount, int cost) {
    }

    /** The code words, indexed by absolute pc. Shared, not copied: callers must not change it. */
    public int[] code() {
        return code;
    }

    public int codeSize() {
        return code.length;
    }

    /** The source span of the instruction holding {@code pc}, or {@link Span#NONE}. */
    public Span spanAt(int pc) {
        // A pc outside the spans gives Span.NONE instead of throwing, so a machine stopped on a
        // stray pc can still ask.
        return pc >= 0 && pc < spans.length ? spans[pc] : Span.NONE;
    }

    public FunctionInfo function(int index) {
        // An index outside the functions throws IndexOutOfBoundsException from List.get.
        return functions.get(index);
    }

    public List<FunctionInfo> functions() {
        return functions;
    }

    /** The first function named {@code name}, or null. */
    public @Nullable FunctionInfo findFunction(String name) {
        // A linear scan; when two functions share a name, the lower index wins.
        for (FunctionInfo function : functions) {
            if (function.name().equals(name)) {
                return function;
            }
        }
        return null;
    }

    /** The index of the function the machine starts in. */
    public int entryFunction() {
        return entryFunction;
    }

    /** The globals, in the order the static area lays them out. */
    public List<GlobalInfo> globals() {
        return globals;
    }

    /** The read-only constants, in the order the static area lays them out. */
    public List<ConstantEntry> constants() {
        return constants;
    }

    public List<SyscallImport> syscalls() {
        return syscalls;
    }

    /** The source paths, indexed by {@code Span.sourceId}. */
    public List<String> sourcePaths() {
        return sourcePaths;
    }
}
