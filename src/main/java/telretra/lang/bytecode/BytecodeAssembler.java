package telretra.lang.bytecode;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * Builds a {@link BytecodeProgram}. Constants, globals, syscall imports and functions are
 * numbered in the order they are added; functions can be created before any body is written, so
 * calls name them by index.
 */
public final class BytecodeAssembler {
    private final List<String> sources = new ArrayList<>();
    private final List<ConstantEntry> constants = new ArrayList<>();
    private final List<GlobalInfo> globals = new ArrayList<>();
    private final List<BytecodeProgram.SyscallImport> syscalls = new ArrayList<>();
    private final List<FunctionAssembler> functions = new ArrayList<>();
    private @Nullable FunctionAssembler entry;

    /** Adds a source path; its position is the {@code Span.sourceId} of its spans. */
    public void source(String path) {
        // The same path added twice gets two source ids.
        sources.add(path);
    }

    public void constant(ConstantEntry constant) {
        constants.add(constant);
    }

    public void global(GlobalInfo global) {
        globals.add(global);
    }

    public void importSyscall(String name, String signature, int argumentCount, int cost) {
        syscalls.add(new BytecodeProgram.SyscallImport(name, signature, argumentCount, cost));
    }

    /**
     * Adds a function.
     *
     * @param registerCount the registers of a frame, call window included
     */
    public FunctionAssembler function(String name, int parameterCount, int registerCount) {
        // Its index in this list is the one calls name, so the order of function calls fixes the
        // numbering.
        FunctionAssembler function = new FunctionAssembler(name, parameterCount, registerCount);
        functions.add(function);
        return function;
    }

    /** Makes {@code function} the one the machine starts in. */
    public void entry(FunctionAssembler function) {
        // Only a function this assembler created can be the entry.
        if (!functions.contains(function)) {
            throw new IllegalArgumentException("Entry of another assembler");
        }
        entry = function;
    }

    /** Lays the functions out in the order they were added and resolves their labels. */
    public BytecodeProgram assemble() {
        if (entry == null) {
            throw new IllegalStateException("No entry function");
        }
        // The sizes are summed first so the code and span arrays are allocated once.
        int size = 0;
        for (FunctionAssembler function : functions) {
            size += function.size();
        }
        int[] code = new int[size];
        Span[] spans = new Span[size];
        List<FunctionInfo> infos = new ArrayList<>(functions.size());
        int pc = 0;
        for (FunctionAssembler function : functions) {
            // Each function starts where the previous one ends: with sizes 5 and 3 they start at 0
            // and 5, and the code is 8 long.
            infos.add(function.place(code, spans, pc));
            pc += function.size();
        }
        // The entry is passed by its index in the function list.
        return new BytecodeProgram(code, spans, infos, globals, constants, syscalls, functions.indexOf(entry),
                sources);
    }
}
