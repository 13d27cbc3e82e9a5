package telretra.lang.lower;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.ir.IrFunction;
import telretra.lang.ir.IrFunctionBuilder;
import telretra.lang.ir.IrGlobal;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrLinkage;
import telretra.lang.ir.IrModule;
import telretra.lang.ir.IrString;
import telretra.lang.ir.IrSyscall;
import telretra.lang.ir.IrTerminator;
import telretra.lang.ir.IrType;
import telretra.lang.lex.StringLiteral;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.Initialization;
import telretra.lang.sema.Linkage;
import telretra.lang.sema.SemanticModel;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.TypePrinter;

/**
 * Lowers one analysed translation unit to an {@link IrModule}.
 *
 * <p>The unit's function definitions take the first indices, in source order; then comes the
 * entry function, which calls {@code main}, then one trampoline per undefined function whose
 * address is taken. A call to a function the unit does not define is a syscall, which the
 * linker turns into a direct call when another unit defines it. Globals and syscalls are
 * numbered as they are first needed, every defined object of static storage included.
 */
public final class ModuleLowering {

    /** The entry function's name; the {@code __telretra_} prefix marks it internal. */
    static final String ENTRY = "__telretra_start";

    /** The prefix of a trampoline's name; the linker reads the target's name after it. */
    static final String TRAMPOLINE = "__telretra_trampoline.";

    final SemanticModel model;
    final Representation representation;
    final DiagnosticSink sink;

    private final LoweringOptions options;
    private final IdentityHashMap<FunctionSymbol, Integer> functions = new IdentityHashMap<>();
    private final List<FunctionDefinition> definitions = new ArrayList<>();
    private final IdentityHashMap<FunctionSymbol, Integer> syscallIndices = new IdentityHashMap<>();
    private final List<IrSyscall> syscalls = new ArrayList<>();
    private final IdentityHashMap<FunctionSymbol, Integer> trampolineIndices = new IdentityHashMap<>();
    private final List<IrFunction> trampolines = new ArrayList<>();
    private final IdentityHashMap<VariableSymbol, Integer> globalIndices = new IdentityHashMap<>();
    private final List<VariableSymbol> globals = new ArrayList<>();
    private final IdentityHashMap<VariableSymbol, Initialization> initializations = new IdentityHashMap<>();

    private ModuleLowering(SemanticModel model, LoweringOptions options, DiagnosticSink sink) {
        this.model = model;
        this.representation = new Representation(model.layout());
        this.sink = sink;
        this.options = options;
    }

    /**
     * Lowers {@code model}, which must have analysed without errors.
     *
     * @param sourcePaths the source paths, indexed by source id
     */
    public static IrModule lower(SemanticModel model, List<String> sourcePaths, LoweringOptions options,
            DiagnosticSink sink) {
        return new ModuleLowering(model, options, sink).run(sourcePaths);
    }

    private IrModule run(List<String> sourcePaths) {
        // The first definition of a symbol takes its index, and later ones for the same symbol are
        // skipped. The index is the definition's position.
        for (ExternalDeclaration declaration : model.translationUnit().declarations()) {
            if (declaration instanceof FunctionDefinition definition
                    && model.symbolOf(definition).orElse(null) instanceof FunctionSymbol symbol
                    && !functions.containsKey(symbol)) {
                functions.put(symbol, definitions.size());
                definitions.add(definition);
            }
        }
        // The initializations must be collected before the loop below encodes any global.
        collectInitializations(model.translationUnit());
        // Defined objects take the first global indices, in model order. The others are numbered
        // as lowering first refers to them.
        for (VariableSymbol variable : model.globals()) {
            if (variable.isDefinition()) {
                globalIndex(variable);
            }
        }
        List<IrFunction> lowered = new ArrayList<>();
        for (int index = 0; index < definitions.size(); index++) {
            FunctionDefinition definition = definitions.get(index);
            FunctionSymbol symbol = (FunctionSymbol) model.symbolOf(definition).orElseThrow();
            IrFunction function = new FunctionLowering(this, definition, symbol, index).lower();
            // Only external linkage is marked EXTERNAL; every other function keeps the builder's
            // linkage.
            lowered.add(symbol.linkage() == Linkage.EXTERNAL ? function.withLinkage(IrLinkage.EXTERNAL) : function);
        }
        // The entry lands at index definitions.size(), the index it is built with and the base the
        // trampoline numbering counts on.
        lowered.add(entry());
        // Static data can take the address of further globals and functions, so the list is
        // walked while it grows.
        List<IrGlobal> irGlobals = new ArrayList<>();
        for (int index = 0; index < globals.size(); index++) {
            irGlobals.add(global(index, globals.get(index)));
        }
        // The trampolines come after the globals are encoded, since static data can create more.
        // They follow the entry, so their positions match the indices given in
        // functionAddressIndex.
        lowered.addAll(trampolines);
        List<IrString> strings = new ArrayList<>();
        for (StringLiteral literal : model.stringConstants()) {
            // Each code unit is written little-endian in `unit` bytes: with unit 2, 0x41 becomes
            // 41 00.
            int unit = StaticData.unitSize(literal.prefix());
            long[] units = literal.codeUnits();
            byte[] bytes = new byte[units.length * unit];
            for (int index = 0; index < units.length; index++) {
                StaticData.putLittleEndian(bytes, index * unit, units[index], unit);
            }
            // A string's index is its position in stringConstants().
            strings.add(new IrString(strings.size(), bytes, unit));
        }
        // definitions.size() is the number of defined functions and also the entry function's
        // index.
        return new IrModule(irGlobals, strings, syscalls, lowered, definitions.size(), sourcePaths);
    }

    /** Records the initialization of every object of static storage under {@code node}. */
    private void collectInitializations(AstNode node) {
        // Only objects of static storage are recorded.
        if ((node instanceof InitDeclarator || node instanceof CompoundLiteral)
                && model.symbolOf(node).orElse(null) instanceof VariableSymbol variable
                && variable.hasStaticStorage()) {
            model.initializationOf(node).ifPresent(initialization -> initializations.put(variable, initialization));
        }
        for (AstNode child : node.children()) {
            collectInitializations(child);
        }
    }

    private IrGlobal global(int index, VariableSymbol variable) {
        CType type = variable.type();
        // An incomplete type gets size 0 and alignment 1.
        long size = type.isComplete() ? representation.sizeOf(type) : 0;
        Initialization initialization = initializations.get(variable);
        StaticData.Image image = initialization == null ? null : new StaticData(this).encode(initialization);
        // An image that is all zeros and has no relocations is stored as no bytes, the same as an
        // object with no initialization.
        byte[] bytes = image == null || image.relocations.isEmpty() && isZero(image.bytes) ? new byte[0] : image.bytes;
        // An object without a name, such as a compound literal, is given the name "<literal>".
        String name = variable.name().isEmpty() ? "<literal>" : variable.name();
        return new IrGlobal(index, name, type.spelling(), size,
                type.isComplete() ? representation.alignmentOf(type) : 1, bytes,
                image == null ? List.of() : image.relocations, type.qualifiers().isConst(), variable.span(),
                variable.linkage() == Linkage.EXTERNAL ? IrLinkage.EXTERNAL : IrLinkage.NONE,
                !variable.isDefinition());
    }

    private static boolean isZero(byte[] bytes) {
        for (byte value : bytes) {
            if (value != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The entry function: its first block ends with the call to {@code main}, whose value it
     * returns, or is unreachable when the unit defines no {@code main}.
     */
    private IrFunction entry() {
        var fn = new IrFunctionBuilder(definitions.size(), ENTRY, "void " + ENTRY + "(void)", List.of(), Span.NONE);
        // main is looked up by name among the functions this unit defines.
        FunctionSymbol main = functions.keySet().stream()
                .filter(symbol -> symbol.name().equals("main")).findFirst().orElse(null);
        if (main == null) {
            fn.terminate(new IrTerminator.Unreachable(Span.NONE));
            // No parameters and no registers.
            return fn.build(0, 0);
        }
        // main's parameters, if any, are given zeros: no arguments, no argument vector.
        List<IrType> parameters = parameterTypes(main.type());
        List<Integer> arguments = new ArrayList<>();
        for (IrType type : parameters) {
            // Registers 0 to n-1 hold the zeros, and register n the result, so n + 1 registers are
            // built even when `value` is -1.
            fn.emit(new IrInstruction.Const(arguments.size(), type, 0, Span.NONE));
            arguments.add(arguments.size());
        }
        IrType result = resultType(main.type());
        int value = result == null ? -1 : arguments.size();
        fn.emit(new IrInstruction.Call(value, result, functions.get(main), arguments, Span.NONE));
        fn.terminate(new IrTerminator.Return(value, Span.NONE));
        return fn.build(0, arguments.size() + 1);
    }

    /** The module index of an object of static storage, numbering it on first use. */
    int globalIndex(VariableSymbol variable) {
        // Numbering is idempotent: a variable already seen keeps its index.
        Integer index = globalIndices.get(variable);
        if (index == null) {
            index = globals.size();
            globalIndices.put(variable, index);
            globals.add(variable);
        }
        return index;
    }

    /** Whether the unit defines {@code function}, so that calls to it are direct. */
    boolean isDefined(FunctionSymbol function) {
        return functions.containsKey(function);
    }

    /** The module index of a function the unit defines. */
    int functionIndex(FunctionSymbol function) {
        Integer index = functions.get(function);
        if (index == null) {
            throw new IllegalStateException("Not defined in this unit: " + function.name());
        }
        return index;
    }

    /** The syscall index of a function the unit does not define, importing it on first use. */
    int syscallIndex(FunctionSymbol function) {
        Integer index = syscallIndices.get(function);
        if (index == null) {
            index = syscalls.size();
            syscallIndices.put(function, index);
            // The arity counts the IR parameters, hidden ones included. A name the options do not
            // know costs 0.
            syscalls.add(new IrSyscall(index, function.name(),
                    TypePrinter.spellDeclaration(function.type(), function.name()),
                    parameterTypes(function.type()).size(), options.cost(function.name()), function.span()));
        }
        return index;
    }

    /**
     * The index of the function whose address {@code function} denotes: its definition, or a
     * trampoline that forwards its parameters to the syscall.
     */
    int functionAddressIndex(FunctionSymbol function, Span span) {
        if (isDefined(function)) {
            return functionIndex(function);
        }
        Integer index = trampolineIndices.get(function);
        if (index == null) {
            // Trampolines are numbered after the definitions and the entry function, in order of
            // first use.
            index = definitions.size() + 1 + trampolines.size();
            trampolineIndices.put(function, index);
            trampolines.add(trampoline(function, index));
        }
        return index;
    }

    private IrFunction trampoline(FunctionSymbol function, int index) {
        List<IrType> parameters = parameterTypes(function.type());
        var fn = new IrFunctionBuilder(index, TRAMPOLINE + function.name(),
                TypePrinter.spellDeclaration(function.type(), function.name()), parameters, function.span());
        List<Integer> arguments = new ArrayList<>();
        // The trampoline passes its own parameter registers 0 to n-1 straight on, and takes the
        // result in register n.
        for (int register = 0; register < parameters.size(); register++) {
            arguments.add(register);
        }
        IrType result = resultType(function.type());
        int value = result == null ? -1 : parameters.size();
        fn.emit(new IrInstruction.Syscall(value, result, syscallIndex(function), arguments, function.span()));
        fn.terminate(new IrTerminator.Return(value, function.span()));
        return fn.build(parameters.size(), parameters.size() + 1);
    }

    /**
     * The IR parameters of a function of {@code type}: the result buffer's address for a record
     * return, then each parameter (a record by address), then a variadic function's count and
     * base address of its extra arguments.
     */
    private List<IrType> parameterTypes(FunctionType type) {
        List<IrType> parameters = new ArrayList<>();
        // A record result is returned through a buffer whose address comes first.
        if (type.returnType().unqualified().isRecord()) {
            parameters.add(IrType.I64);
        }
        for (FunctionType.Parameter parameter : type.parameters()) {
            CType parameterType = parameter.type();
            parameters.add(parameterType.isRecord() ? IrType.I64 : representation.registerType(parameterType));
        }
        if (type.isVariadic()) {
            // The count comes before the base, the order Stdio.Arguments expects after printf's
            // format.
            parameters.add(IrType.I32);
            parameters.add(IrType.I64);
        }
        return parameters;
    }

    /** The register type of a call's result, or null when the value comes back in memory or not at all. */
    private @Nullable IrType resultType(FunctionType type) {
        CType result = type.returnType().unqualified();
        return result.isVoid() || result.isRecord() ? null : representation.registerType(result);
    }
}
