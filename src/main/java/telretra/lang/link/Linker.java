package telretra.lang.link;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.ir.IrBlock;
import telretra.lang.ir.IrFunction;
import telretra.lang.ir.IrGlobal;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrLinkage;
import telretra.lang.ir.IrModule;
import telretra.lang.ir.IrRelocation;
import telretra.lang.ir.IrString;
import telretra.lang.ir.IrSyscall;
import telretra.lang.ir.IrTerminator;
import telretra.lang.lower.LoweringOptions;
import telretra.lang.source.Span;

/**
 * Links one or more {@linkplain IrModule modules} into a single {@link IrModule}.
 *
 * <p>External definitions are merged with their imports by name; a syscall naming a function
 * defined in some unit becomes a direct {@link IrInstruction.Call}, and a trampoline whose target
 * is defined is replaced by that definition. Internal names that clash are made unique. A link of
 * several units in which no unit calls {@code main} is reported, and so are referenced imports
 * that stay undefined.
 */
public final class Linker
{
    private Linker()
    {
    }

    /**
     * Links the given modules, the unit whose entry calls the external {@code main} providing the
     * entry function.
     *
     * @param modules The units, at least one.
     * @param options The lowering options, deciding which externals are known.
     * @param sink Receives the linker diagnostics.
     * @return The single module.
     */
    public static IrModule link(List<IrModule> modules, LoweringOptions options,
        DiagnosticSink sink)
    {
        // An empty list has no first module to supply the source paths or an entry, so it is
        // rejected at once.
        if (modules.isEmpty()) {
            throw new IllegalArgumentException("No module to link");
        }
        //  A single module without clashing external names is used as it is.
        var merged = modules.size() == 1 && isSelfContained(modules.getFirst())
            ? modules.getFirst() : new Merge(modules).run();
        // Only checked for links of several units; a single unit without a call to main is not
        // reported here.
        if (modules.size() > 1 && modules.stream().noneMatch(Linker::callsMain)) {
            sink.report(DiagnosticCode.NO_MAIN_FUNCTION, Span.NONE);
        }
        // Undefined names are reported on the merged module, so an import that another unit
        // defines is no longer counted as missing.
        reportUndefined(merged, options, sink);
        return merged;
    }

    /**
     * Returns whether {@code module} can be used without merging: no external global name occurs
     * twice, and no syscall names an external function the module defines itself.
     *
     * @param module The module of a single-unit link.
     * @return Whether the module may be used as is.
     */
    private static boolean isSelfContained(IrModule module)
    {
        Set<String> names = new HashSet<>();
        for (IrGlobal global : module.globals()) {
            // A second external global with the same name needs merging to map it onto the first.
            if (global.linkage() == IrLinkage.EXTERNAL && !names.add(global.name())) {
                return false;
            }
        }
        // The set is reused: global names are dropped so that only external function names are
        // compared with syscall names.
        names.clear();
        for (IrFunction function : module.functions()) {
            if (function.linkage() == IrLinkage.EXTERNAL) {
                names.add(function.name());
            }
        }
        for (IrSyscall syscall : module.syscalls()) {
            // A syscall naming a function defined in the same module must be turned into a direct
            // call, which only Merge does.
            if (names.contains(syscall.name())) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param module A unit.
     * @return Whether the unit's entry function calls {@code main}, that is, its first block does
     * not end unreachable.
     */
    private static boolean callsMain(IrModule module)
    {
        // This relies on a unit's entry ending its first block in Unreachable when it does not
        // call main, and on that block existing.
        return !(module.function(module.entryFunction()).blocks().getFirst().terminator()
            instanceof IrTerminator.Unreachable);
    }

    /**
     * @param module A unit.
     * @return Whether the unit's entry calls {@code main} and its first block ends in a call to an
     * external function.
     */
    private static boolean callsExternalMain(IrModule module)
    {
        // The last instruction of the first block is taken to be the call to main; getLast fails
        // on an empty block.
        return callsMain(module) && module.function(module.entryFunction()).blocks().getFirst()
            .instructions().getLast() instanceof IrInstruction.Call call
            && module.function(call.function()).linkage() == IrLinkage.EXTERNAL;
    }

    /**
     * @param function A function.
     * @return Whether this is an internal trampoline, named after the import it stands for.
     */
    private static boolean isTrampoline(IrFunction function)
    {
        // The linkage check keeps an external function whose name happens to carry the prefix from
        // counting as a trampoline.
        return function.linkage() == IrLinkage.NONE
            && function.name().startsWith("__telretra_trampoline.");
    }

    /**
     * @param trampoline An {@linkplain #isTrampoline internal} trampoline.
     * @return The name of the import it stands for.
     */
    private static String trampolineTarget(IrFunction trampoline)
    {
        // Everything after the prefix is the import name: "__telretra_trampoline.puts" gives "puts".
        return trampoline.name().substring("__telretra_trampoline.".length());
    }

    /**
     * Reports every imported object the module references without a definition and, when the
     * options know the externals, every syscall that is not one of them.
     *
     * <p>A global is referenced by a global address instruction or by a relocation of another
     * global.
     *
     * @param module The linked module.
     * @param options Decides whether undefined functions are reported at all.
     * @param sink Receives one diagnostic per distinct name.
     */
    private static void reportUndefined(IrModule module, LoweringOptions options,
        DiagnosticSink sink)
    {
        // Indexed by global index, which assumes each global's index() equals its position in the
        // list.
        var referenced = new boolean[module.globals().size()];
        for (IrGlobal global : module.globals()) {
            for (IrRelocation relocation : global.relocations()) {
                if (relocation.kind() == IrRelocation.Kind.GLOBAL) {
                    referenced[relocation.index()] = true;
                }
            }
        }
        for (IrFunction function : module.functions()) {
            for (IrBlock block : function.blocks()) {
                for (IrInstruction instruction : block.instructions()) {
                    if (instruction instanceof IrInstruction.GlobalAddress address) {
                        referenced[address.global()] = true;
                    }
                }
            }
        }
        Set<String> reported = new HashSet<>();
        for (IrGlobal global : module.globals()) {
            // Only referenced imports are reported, each name once, even when several imports of
            // the same name survive.
            if (global.isImport() && referenced[global.index()] && reported.add(global.name())) {
                sink.report(DiagnosticCode.UNDEFINED_FUNCTION, global.declaration(),
                    "name", global.name(), "kind", "object");
            }
        }
        // Without a list of known externals, no syscall can be judged undefined, so functions are
        // not checked.
        if (!options.knowsExternals()) {
            return;
        }
        for (IrSyscall syscall : module.syscalls()) {
            // The same set holds object names, so a function that shares a name with a reported
            // object is not reported again.
            if (!options.isExternal(syscall.name()) && reported.add(syscall.name())) {
                sink.report(DiagnosticCode.UNDEFINED_FUNCTION, syscall.declaration(),
                    "name", syscall.name(), "kind", "function");
            }
        }
    }

    /** Merges a list of modules into one. */
    private static final class Merge
    {
        /** The sentinel of an entry left without its merged index. */
        private static final int UNMAPPED = -1;

        /** The units merged, in input order. */
        private final List<IrModule> modules;

        /** For each unit, the merged function index of each of its functions; UNMAPPED when not. */
        private final int[][] functionMap;

        /** For each unit, the merged global index of each of its globals. */
        private final int[][] globalMap;

        /** For each unit, the merged syscall index of each syscall it keeps. */
        private final int[][] syscallMap;

        /** For each unit, the call target of each syscall it resolved; UNMAPPED otherwise. */
        private final int[][] callTarget;

        /** For each unit, the merged string index at which its own strings start. */
        private final int[] stringBase;

        /** The merged function order: each function kept as (unit, index). */
        private final List<int[]> functionOrder = new ArrayList<>();

        /** The merged global order: each global kept as (unit, index). */
        private final List<int[]> globalOrder = new ArrayList<>();

        /** The merged syscalls, one per name still needed. */
        private final List<IrSyscall> syscalls = new ArrayList<>();

        /** The merged string order: each string of every unit. */
        private final List<IrString> strings = new ArrayList<>();

        Merge(List<IrModule> modules)
        {
            // The list is kept, not copied; the modules must not change while the merge runs.
            this.modules = modules;
            var count = modules.size();
            functionMap = new int[count][];
            globalMap = new int[count][];
            syscallMap = new int[count][];
            callTarget = new int[count][];
            stringBase = new int[count];
            for (var unit = 0; unit < count; unit++) {
                var module = modules.get(unit);
                functionMap[unit] = unmapped(module.functions().size());
                globalMap[unit] = unmapped(module.globals().size());
                syscallMap[unit] = unmapped(module.syscalls().size());
                // Both syscall rows start unmapped: callTarget is filled only for resolved
                // syscalls, syscallMap only for kept ones.
                callTarget[unit] = unmapped(module.syscalls().size());
            }
        }

        /**
         * @param size The number of entries.
         * @return A row of that length, all unmapped.
         */
        private static int[] unmapped(int size)
        {
            var map = new int[size];
            Arrays.fill(map, UNMAPPED);
            return map;
        }

        IrModule run()
        {
            // Functions are numbered first: numberStringsAndSyscalls reads callTarget, which
            // numberFunctions fills.
            var entry = numberFunctions();
            numberGlobals();
            numberStringsAndSyscalls();
            //  External names are reserved first, so that only internal names get renamed.
            var functionNames = new HashSet<String>();
            // All external names are reserved before any renaming, so an internal name seen
            // earlier cannot take an external name that comes later.
            for (int[] at : functionOrder) {
                var function = modules.get(at[0]).function(at[1]);
                if (function.linkage() == IrLinkage.EXTERNAL) {
                    functionNames.add(function.name());
                }
            }
            var functions = new ArrayList<IrFunction>();
            for (int[] at : functionOrder) {
                var function = modules.get(at[0]).function(at[1]);
                // The new index is the list size, matching the order numberFunctions assigned,
                // since functions are added in functionOrder order.
                functions.add(new IrFunction(functions.size(),
                    uniqueName(function.name(), function.linkage(), functionNames),
                    function.signature(), function.parameterTypes(),
                    function.temporaryBase(), function.registerCount(), function.locals(), function.frameBytes(),
                    function.registerNames(), rewrite(function.blocks(), at[0]), function.span(),
                    function.linkage()));
            }
            var globalNames = new HashSet<String>();
            for (int[] at : globalOrder) {
                var global = modules.get(at[0]).globals().get(at[1]);
                if (global.linkage() == IrLinkage.EXTERNAL) {
                    globalNames.add(global.name());
                }
            }
            var globals = new ArrayList<IrGlobal>();
            for (int[] at : globalOrder) {
                var global = modules.get(at[0]).globals().get(at[1]);
                var relocations = new ArrayList<IrRelocation>();
                for (IrRelocation relocation : global.relocations()) {
                    var target = switch (relocation.kind()) {
                        // Relocations are remapped with the unit of the global that owns them,
                        // because their indices refer to that unit.
                        case GLOBAL -> globalMap[at[0]][relocation.index()];
                        // Strings are appended unit after unit without sharing, so a unit's string
                        // i becomes stringBase plus i; for example, 3 strings in unit 0 make unit
                        // 1's string 0 become 3.
                        case STRING -> stringBase[at[0]] + relocation.index();
                        case FUNCTION -> functionMap[at[0]][relocation.index()];
                    };
                    relocations.add(new IrRelocation(relocation.offset(), relocation.kind(),
                        target, relocation.addend()));
                }
                globals.add(new IrGlobal(globals.size(),
                    uniqueName(global.name(), global.linkage(), globalNames), global.typeSpelling(),
                    global.size(), global.alignment(), global.initialBytes(), relocations,
                    global.isConst(), global.declaration(), global.linkage(), global.isImport()));
            }
            // The merged module takes the source paths of the first unit only.
            return new IrModule(globals, strings, syscalls, functions, entry,
                modules.getFirst().sourcePaths());
        }

        /**
         * Numbers the functions of the merged module: every function of every unit that is neither
         * its entry nor a trampoline, then the entry function of the entry unit, then one
         * trampoline per name whose target no unit defines. Each unit's entry maps to the merged
         * entry; trampolines and syscalls naming an external function some unit defines map to
         * the first such definition.
         *
         * @return The number of the entry function.
         */
        private int numberFunctions()
        {
            // The maps hold (unit, function index) pairs.
            var definitions = new TreeMap<String, int[]>();
            var entryUnit = entryUnit();
            //  Walked backwards so that the first unit defining a name wins.
            for (var unit = modules.size() - 1; unit >= 0; unit--) {
                var module = modules.get(unit);
                for (IrFunction function : module.functions()) {
                    if (function.linkage() == IrLinkage.EXTERNAL) {
                        // Overwriting from the last unit to the first leaves the earliest unit's
                        // entry; later external definitions of the same name stay in functionOrder
                        // but are never called by name.
                        definitions.put(function.name(), new int[] { unit, function.index() });
                    }
                }
            }
            for (var unit = 0; unit < modules.size(); unit++) {
                var module = modules.get(unit);
                for (IrFunction function : module.functions()) {
                    // Every unit's entry is left out here; only the chosen unit's entry is added
                    // after the other functions, so all units share one entry.
                    if (function.index() != module.entryFunction() && !isTrampoline(function)) {
                        functionMap[unit][function.index()] = functionOrder.size();
                        functionOrder.add(new int[] { unit, function.index() });
                    }
                }
            }
            var entry = functionOrder.size();
            functionOrder.add(new int[] { entryUnit, modules.get(entryUnit).entryFunction() });
            var trampolines = new TreeMap<String, int[]>();
            for (var unit = 0; unit < modules.size(); unit++) {
                var module = modules.get(unit);
                // Each unit's entry maps to the merged entry, so calls to any unit's entry reach
                // the chosen one.
                functionMap[unit][module.entryFunction()] = entry;
                for (IrFunction function : module.functions()) {
                    // Kept trampolines are keyed by their full name, so units importing the same
                    // name share the trampoline of the first unit that has one.
                    if (isTrampoline(function) && !definitions.containsKey(trampolineTarget(function))) {
                        trampolines.putIfAbsent(function.name(), new int[] { unit, function.index() });
                    }
                }
            }
            var kept = new TreeMap<String, Integer>();
            // The TreeMap places kept trampolines in name order, not input order.
            for (Map.Entry<String, int[]> trampoline : trampolines.entrySet()) {
                kept.put(trampoline.getKey(), functionOrder.size());
                functionOrder.add(trampoline.getValue());
            }
            for (var unit = 0; unit < modules.size(); unit++) {
                for (IrFunction function : modules.get(unit).functions()) {
                    if (isTrampoline(function)) {
                        var definition = definitions.get(trampolineTarget(function));
                        // Runs after every ordinary function is numbered, so the definition's
                        // merged index is already known; an external definition is never an entry
                        // or trampoline, so it is mapped.
                        functionMap[unit][function.index()] = definition != null
                            ? functionMap[definition[0]][definition[1]]
                            : kept.get(function.name());
                    }
                }
                var module = modules.get(unit);
                for (IrSyscall syscall : module.syscalls()) {
                    var definition = definitions.get(syscall.name());
                    if (definition != null) {
                        // A resolved syscall points straight at the merged index of the
                        // definition, which numberStringsAndSyscalls then leaves out of the
                        // syscall list.
                        callTarget[unit][syscall.index()] = functionMap[definition[0]][definition[1]];
                    }
                }
            }
            return entry;
        }

        /**
         * @return The unit the program starts in: the first whose entry calls an external
         * {@code main}, otherwise the first whose entry calls {@code main} at all, otherwise the
         * first unit.
         */
        private int entryUnit()
        {
            var staticMain = -1;
            for (var unit = 0; unit < modules.size(); unit++) {
                if (callsExternalMain(modules.get(unit))) {
                    return unit;
                }
                if (staticMain < 0 && callsMain(modules.get(unit))) {
                    staticMain = unit;
                }
            }
            // With no unit calling main, staticMain stays -1 and unit 0 is used.
            return Math.max(staticMain, 0);
        }

        /**
         * Numbers the globals of the merged modules in input order. Every global that is not an
         * import keeps a number of its own; an import maps to the first external definition of
         * its name, or, when no unit defines it, to the first import of that name.
         */
        private void numberGlobals()
        {
            var definitions = new TreeMap<String, int[]>();
            var unresolved = new TreeMap<String, Integer>();
            // Walked backwards so that the first unit defining a name wins, as with functions.
            for (var unit = modules.size() - 1; unit >= 0; unit--) {
                for (IrGlobal global : modules.get(unit).globals()) {
                    if (global.linkage() == IrLinkage.EXTERNAL && !global.isImport()) {
                        definitions.put(global.name(), new int[] { unit, global.index() });
                    }
                }
            }
            for (var unit = 0; unit < modules.size(); unit++) {
                for (IrGlobal global : modules.get(unit).globals()) {
                    if (global.isImport()) {
                        if (definitions.containsKey(global.name())) {
                            // An import with a definition gets no slot; it is mapped in the last
                            // pass, once every definition has its merged index.
                            continue;
                        }
                        var first = unresolved.get(global.name());
                        if (first != null) {
                            // Later imports of an undefined name share the slot of its first
                            // import, so the name is reported once and stored once.
                            globalMap[unit][global.index()] = first;
                            continue;
                        }
                        unresolved.put(global.name(), globalOrder.size());
                    }
                    globalMap[unit][global.index()] = globalOrder.size();
                    globalOrder.add(new int[] { unit, global.index() });
                }
            }
            for (var unit = 0; unit < modules.size(); unit++) {
                for (IrGlobal global : modules.get(unit).globals()) {
                    var definition = definitions.get(global.name());
                    // A definition always got its own slot in the loop above, so the index copied
                    // here is already set.
                    if (global.isImport() && definition != null) {
                        globalMap[unit][global.index()] = globalMap[definition[0]][definition[1]];
                    }
                }
            }
        }

        /**
         * Appends the strings of every unit and collects the syscalls the program still needs, one
         * per name. A syscall {@linkplain #numberFunctions resolving} to a definition is left out:
         * its calls become direct calls.
         */
        private void numberStringsAndSyscalls()
        {
            var byName = new TreeMap<String, Integer>();
            for (var unit = 0; unit < modules.size(); unit++) {
                var module = modules.get(unit);
                stringBase[unit] = strings.size();
                for (IrString string : module.strings()) {
                    strings.add(new IrString(strings.size(), string.bytes(), string.alignment()));
                }
                for (IrSyscall syscall : module.syscalls()) {
                    // Resolved syscalls are skipped, so their syscallMap entry stays unmapped and
                    // is never read, since rewrite turns them into calls.
                    if (callTarget[unit][syscall.index()] != UNMAPPED) {
                        continue;
                    }
                    var index = byName.get(syscall.name());
                    if (index == null) {
                        index = syscalls.size();
                        // Syscalls of the same name from different units share one entry, keeping
                        // the first unit's signature, cost and declaration.
                        byName.put(syscall.name(), index);
                        syscalls.add(new IrSyscall(index, syscall.name(),
                            syscall.signature(), syscall.argumentCount(), syscall.cost(),
                            syscall.declaration()));
                    }
                    syscallMap[unit][syscall.index()] = index;
                }
            }
        }

        /**
         * Returns an external name as it is; an internal name is kept when it is still free and
         * otherwise gets the first free numeric suffix, starting at 2.
         *
         * @param name      The name in its unit.
         * @param linkage   Its linkage there.
         * @param reserved  The names taken so far.
         * @return The name in the merged module.
         */
        private static String uniqueName(String name, IrLinkage linkage, Set<String> reserved)
        {
            if (linkage == IrLinkage.EXTERNAL) {
                return name;
            }
            var candidate = name;
            // The first free name wins: with f and f.2 taken, f becomes f.3. add reserves it as it
            // is tested, so later names cannot take it.
            for (var suffix = 2; !reserved.add(candidate); suffix++) {
                candidate = name + "." + suffix;
            }
            return candidate;
        }

        /**
         * @param blocks A unit's blocks.
         * @param unit   The unit the blocks come from.
         * @return The blocks with their references renumbered for the merged module.
         */
        private List<IrBlock> rewrite(List<IrBlock> blocks, int unit)
        {
            var rewritten = new ArrayList<IrBlock>(blocks.size());
            for (IrBlock block : blocks) {
                var instructions = new ArrayList<IrInstruction>(block.instructions().size());
                for (IrInstruction instruction : block.instructions()) {
                    instructions.add(rewrite(instruction, unit));
                }
                // Terminators are copied unchanged: they refer to blocks, which keep their indices
                // within a function.
                rewritten.add(new IrBlock(block.index(), instructions, block.terminator()));
            }
            return rewritten;
        }

        /**
         * @param instruction  An instruction of a unit.
         * @param unit         The unit the instruction comes from.
         * @return The instruction with its references renumbered for the merged module; a
         * resolved syscall becomes a direct call.
         */
        private IrInstruction rewrite(IrInstruction instruction, int unit)
        {
            return switch (instruction) {
                case IrInstruction.GlobalAddress a ->
                    new IrInstruction.GlobalAddress(a.destination(), globalMap[unit][a.global()], a.span());
                case IrInstruction.StringAddress a ->
                    new IrInstruction.StringAddress(a.destination(), stringBase[unit] + a.string(), a.span());
                case IrInstruction.FunctionAddress a ->
                    new IrInstruction.FunctionAddress(a.destination(), functionMap[unit][a.function()], a.span());
                case IrInstruction.Call c -> new IrInstruction.Call(c.destination(), c.resultType(),
                    functionMap[unit][c.function()], c.arguments(), c.span());
                // A syscall with a call target becomes a direct call with the same destination,
                // result type and arguments; the others keep being syscalls under their merged
                // index.
                case IrInstruction.Syscall s -> callTarget[unit][s.syscall()] != UNMAPPED
                    ? new IrInstruction.Call(s.destination(), s.resultType(),
                        callTarget[unit][s.syscall()], s.arguments(), s.span())
                    : new IrInstruction.Syscall(s.destination(), s.resultType(),
                        syscallMap[unit][s.syscall()], s.arguments(), s.span());
                // Other instructions refer only to function-local values and pass through
                // unchanged.
                default -> instruction;
            };
        }
    }
}
