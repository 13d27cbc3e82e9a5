package telretra.lang.ir;

import java.util.List;

/**
 * A lowered translation unit, or several linked into one. Every list is ordered by its
 * elements' indices.
 *
 * @param globals       the objects with static storage
 * @param strings       the string constants
 * @param syscalls      the host imports
 * @param functions     the functions
 * @param entryFunction the index of the function the machine starts in
 * @param sourcePaths   the source paths, indexed by {@code Span.sourceId}
 */
public record IrModule(List<IrGlobal> globals, List<IrString> strings, List<IrSyscall> syscalls,
        List<IrFunction> functions, int entryFunction, List<String> sourcePaths) {
    public IrModule {
        // The copies keep later changes to the caller's lists from showing through. List.copyOf
        // also rejects null elements and null lists.
        globals = List.copyOf(globals);
        strings = List.copyOf(strings);
        syscalls = List.copyOf(syscalls);
        functions = List.copyOf(functions);
        sourcePaths = List.copyOf(sourcePaths);
    }

    /**
     * Returns the function with the given index.
     *
     * @param index the function index
     * @return the function
     */
    public IrFunction function(int index) {
        // The lists are ordered by index, so the index is the position. An index out of range
        // throws IndexOutOfBoundsException.
        return functions.get(index);
    }
}
