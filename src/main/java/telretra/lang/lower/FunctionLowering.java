package telretra.lang.lower;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.BlockItem;
import telretra.lang.ast.BreakStatement;
import telretra.lang.ast.CaseLabel;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.ContinueStatement;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.DoStatement;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.ForStatement;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.IfStatement;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.Label;
import telretra.lang.ast.LabeledStatement;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.ParameterTypeList;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.ReturnStatement;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.Statement;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.UnlabeledStatement;
import telretra.lang.ast.WhileStatement;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.ir.IrBinaryOp;
import telretra.lang.ir.IrFunction;
import telretra.lang.ir.IrFunctionBuilder;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrTerminator;
import telretra.lang.ir.IrType;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.InitialValue;
import telretra.lang.sema.InitialWrite;
import telretra.lang.sema.Initialization;
import telretra.lang.sema.LabelSymbol;
import telretra.lang.sema.SemanticModel;
import telretra.lang.sema.StorageDuration;
import telretra.lang.sema.SwitchTable;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.TypePrinter;

/** Lowers one function definition into an {@link IrFunction}. */
final class FunctionLowering {

    /** Names of the hidden count and base-address parameters of a variadic definition. */
    static final String VA_COUNT = "__telretra_va_count";

    static final String VA_BASE = "__telretra_va_base";

    final ModuleLowering module;
    final SemanticModel model;
    final Representation representation;
    final IrFunctionBuilder fn;
    final ExpressionLowering expressions;

    private final FunctionDefinition definition;
    private final FunctionSymbol symbol;
    private final IdentityHashMap<VariableSymbol, Home> homes = new IdentityHashMap<>();
    private final IdentityHashMap<LabelSymbol, Integer> labelBlocks = new IdentityHashMap<>();
    private final IdentityHashMap<AstNode, Integer> caseBlocks = new IdentityHashMap<>();
    private final Deque<Integer> breakTargets = new ArrayDeque<>();
    private final Deque<Integer> continueTargets = new ArrayDeque<>();

    /**
     * Spans of the enclosing blocks, innermost first; the function body seeds the stack. A
     * declaration's debug scope ends with the innermost one.
     */
    private final Deque<Span> blocks = new ArrayDeque<>();

    private boolean forClause;

    private final CType returnType;
    private int sretRegister = -1;

    /** Next register for a register local; parameters and register locals occupy {@code [0, temporaryBase)}. */
    private int nextLocalRegister;

    private final int temporaryBase;
    private int nextTemporary;
    private int maxRegister;
    private int temporaryLocals;

    FunctionLowering(ModuleLowering module, FunctionDefinition definition, FunctionSymbol symbol, int index) {
        this.module = module;
        this.model = module.model;
        this.representation = module.representation;
        this.definition = definition;
        this.symbol = symbol;
        this.returnType = symbol.type().returnType().unqualified();
        List<ParameterDeclaration> parameters = parameterDeclarations();
        List<IrType> parameterTypes = new ArrayList<>();
        List<@Nullable VariableSymbol> parameterSymbols = new ArrayList<>();
        // An aggregate return is an `sret` implicit by-reference parameter: the caller passes
        // the result buffer's address in the first register.
        if (returnType.isRecord()) {
            sretRegister = 0;
            parameterTypes.add(IrType.I64);
            parameterSymbols.add(null);
        }
        FunctionType type = symbol.type();
        for (int position = 0; position < type.parameters().size(); position++) {
            CType parameterType = type.parameters().get(position).type();
            // An aggregate parameter is passed as an address; the prologue copies it into the
            // callee's own slot, so a store through the parameter never alters the caller's object.
            parameterTypes.add(parameterType.isRecord() ? IrType.I64 : representation.registerType(parameterType));
            VariableSymbol parameter = null;
            // A position past the declared parameters, or one without a variable symbol, gets a
            // null symbol, and settleParameters skips it.
            if (position < parameters.size()
                    && model.symbolOf(parameters.get(position)).orElse(null) instanceof VariableSymbol declared) {
                parameter = declared;
            }
            parameterSymbols.add(parameter);
        }
        // A variadic definition takes its extra arguments' count and base address as two hidden
        // trailing parameters.
        VariableSymbol vaCount = null;
        VariableSymbol vaBase = null;
        if (type.isVariadic()) {
            vaCount = hiddenParameter(VA_COUNT);
            vaBase = hiddenParameter(VA_BASE);
            parameterTypes.add(IrType.I32);
            parameterSymbols.add(vaCount);
            parameterTypes.add(IrType.I64);
            parameterSymbols.add(vaBase);
        }
        this.fn = new IrFunctionBuilder(
                index, symbol.name(), TypePrinter.spellDeclaration(type, symbol.name()),
                parameterTypes, definition.declarator().span());
        this.nextLocalRegister = parameterTypes.size();
        // Register locals are numbered right after the parameters, so temporaries start past the
        // count from a pre-order walk of the body; homeOf throws if more register locals are met
        // than were counted here.
        this.temporaryBase = nextLocalRegister + countRegisterLocals(definition.body());
        this.nextTemporary = temporaryBase;
        // maxRegister starts at temporaryBase, so the reported peak always covers every parameter
        // and register local even when no temporary is taken.
        this.maxRegister = temporaryBase;
        this.expressions = new ExpressionLowering(this);
        this.blocks.push(definition.body().span());
        settleParameters(parameterSymbols);
    }

    /** The parameter declarations whose symbols name this definition's parameters, if any. */
    private List<ParameterDeclaration> parameterDeclarations() {
        FunctionDeclarator declarator = namingDeclarator(definition.declarator());
        ParameterTypeList list = declarator == null ? null : declarator.parameters();
        // A definition with no declared parameters yields an empty list even if the declarator has
        // a parameter list, such as (void).
        if (list != null && !symbol.type().parameters().isEmpty()) {
            return list.parameters();
        }
        return List.of();
    }

    /**
     * The function declarator whose parameter list is this function's: the one whose inner
     * declarator, parentheses aside, is the identifier itself. In {@code int (*f)(void)} the
     * function declarator applies to a pointer, so there is none.
     */
    private static @Nullable FunctionDeclarator namingDeclarator(Declarator declarator) {
        return switch (declarator) {
            case IdentifierDeclarator identifier -> null;
            case ParenthesizedDeclarator parenthesized -> namingDeclarator(parenthesized.inner());
            case PointerDeclarator pointer -> namingDeclarator(pointer.inner());
            case ArrayDeclarator array -> namingDeclarator(array.element());
            case FunctionDeclarator function -> namesEntity(function.inner())
                    ? function
                    : namingDeclarator(function.inner());
        };
    }

    /** Whether {@code inner}, layers of parentheses removed, is a plain identifier. */
    private static boolean namesEntity(Declarator inner) {
        return switch (inner) {
            case IdentifierDeclarator identifier -> true;
            case ParenthesizedDeclarator parenthesized -> namesEntity(parenthesized.inner());
            default -> false;
        };
    }

    /** Sema declares the hidden variadic parameters in the body scope; they are found there by name. */
    private VariableSymbol hiddenParameter(String name) {
        Symbol found = model.scopeOf(definition.body())
                .flatMap(scope -> scope.lookupLocal(name))
                .orElseThrow(() -> new IllegalStateException("Variadic definition without " + name));
        if (found instanceof VariableSymbol variable) {
            return variable;
        }
        throw new IllegalStateException(name + " is not a variable");
    }

    /** Counts the register locals declared under {@code node}, in a pre-order walk of the AST. */
    private int countRegisterLocals(AstNode node) {
        int count = 0;
        if (node instanceof InitDeclarator
                && model.symbolOf(node).orElse(null) instanceof VariableSymbol variable
                && isRegisterLocal(variable)) {
            count++;
        }
        for (AstNode child : node.children()) {
            count += countRegisterLocals(child);
        }
        return count;
    }

    /** A register local: automatic, non-parameter, never address-taken, scalar. */
    private static boolean isRegisterLocal(VariableSymbol variable) {
        return variable.storageDuration() == StorageDuration.AUTOMATIC
                && !variable.isParameter()
                && isRegisterEligible(variable);
    }

    /** What occupies a register rather than the frame, storage duration aside. */
    private static boolean isRegisterEligible(VariableSymbol variable) {
        // An address-taken scalar must live in the frame, because its address has to stay valid
        // across stores and loads through pointers.
        return !variable.isAddressTaken() && variable.type().unqualified().isScalar();
    }

    /**
     * Homes the parameters on entry: a record parameter is the caller's address of the value —
     * it is re-homed in a fresh frame slot and the bytes copied over so that later writes
     * through the parameter never reach the caller; register-eligible scalars stay in their
     * entry registers; everything else is stored once to its slot.
     */
    private void settleParameters(List<@Nullable VariableSymbol> parameters) {
        Span parameterScope = scopeOf(definition.declarator().span());
        for (int register = 0; register < parameters.size(); register++) {
            VariableSymbol parameter = parameters.get(register);
            if (parameter == null) {
                // Named parameters are shifted by one register when sretRegister is 0, because
                // their index in the list is their entry register.
                continue; // the sret register or an unnamed parameter
            }
            CType type = parameter.type();
            Span span = parameter.span();
            // A parameter with no span gets no debug scope, so the debug information has no range
            // it cannot place.
            Span scope = span.isNone() ? Span.NONE : parameterScope;
            if (type.isRecord()) {
                // The copy length is the record's size; toIntExact throws rather than truncating a
                // size larger than int.
                int local = addLocal(parameter.name(), type, span, scope);
                int address = temporary();
                fn.emit(new IrInstruction.LocalAddress(address, local, span));
                fn.emit(new IrInstruction.MemoryCopy(
                        address, register, Math.toIntExact(representation.sizeOf(type)), span));
                homes.put(parameter, new Home.InFrame(local, type));
            } else if (isRegisterEligible(parameter)) {
                homes.put(parameter, new Home.InRegister(register, type));
                fn.nameRegister(register, parameter.name(), type.spelling(),
                        representation.registerType(type), span, scope);
            } else {
                int local = addLocal(parameter.name(), type, span, scope);
                int address = temporary();
                fn.emit(new IrInstruction.LocalAddress(address, local, span));
                fn.emit(new IrInstruction.Store(
                        representation.memoryType(type), address, register, 0, span));
                homes.put(parameter, new Home.InFrame(local, type));
            }
        }
        // The temporaries used by the prologue's address computations are freed, so the body's
        // temporaries start again at temporaryBase.
        releaseTemporaries(temporaryBase);
    }

    /** A fresh temporary register, tracked toward the function's peak register count. */
    int temporary() {
        int register = nextTemporary++;
        maxRegister = Math.max(maxRegister, nextTemporary);
        return register;
    }

    /** The current temporary bump, so an expression's scratch can be reclaimed wholesale. */
    int temporaryMark() {
        return nextTemporary;
    }

    /** Reclaims every temporary allocated past {@code mark} — callers' marks nest cleanly. */
    void releaseTemporaries(int mark) {
        nextTemporary = mark;
    }

    /** A named frame slot for a non-register local or parameter. */
    private int addLocal(String name, CType type, Span declaration, Span scope) {
        // A zero-sized type still gets a 1-byte slot, so every local has a distinct, non-empty
        // slot.
        long size = Math.max(1L, representation.sizeOf(type));
        return fn.addLocal(name, type.spelling(), size,
                representation.alignmentOf(type), declaration, scope);
    }

    /**
     * The debug scope of a declaration: from its start — or, in a {@code for} clause, from the
     * start of the statement ({@link #forClause}) — to the end of the innermost enclosing
     * block; none if the declaration has no span or lies in another source.
     */
    private Span scopeOf(Span declaration) {
        Span block = blocks.getFirst();
        if (declaration.isNone() || declaration.sourceId() != block.sourceId()) {
            return Span.NONE;
        }
        // In a for clause the scope starts at the for statement, which is the innermost block at
        // that point; Math.min clamps a start past the block's end, so the span is never inverted.
        int start = forClause ? block.start() : declaration.start();
        return new Span(block.sourceId(), Math.min(start, block.end()), block.end());
    }

    /**
     * A named frame slot for compiler-generated storage; the angle brackets keep the name
     * apart from user identifiers, and the counter keeps each slot's name distinct.
     */
    int addTemporaryLocal(String purpose, CType type, long size, int alignment) {
        // For example, the third slot made for the purpose "tmp" is named "<tmp#2>".
        String name = "<" + purpose + "#" + temporaryLocals++ + ">";
        return fn.addLocal(name, type.spelling(), Math.max(1L, size), alignment, Span.NONE);
    }

    /** The resolved home of {@code variable}; a variable is homed lazily, on first use. */
    Home homeOf(VariableSymbol variable) {
        return homeOf(variable, variable.span());
    }

    /** As {@link #homeOf(VariableSymbol)}, taking the debug scope's start from {@code declarator}. */
    private Home homeOf(VariableSymbol variable, Span declarator) {
        Home home = homes.get(variable);
        if (home != null) {
            return home;
        }
        CType type = variable.type();
        if (variable.hasStaticStorage()) {
            home = new Home.InGlobal(module.globalIndex(variable), type);
        } else if (isRegisterEligible(variable)) {
            // The register range [parameterTypes.size(), temporaryBase) was sized by
            // countRegisterLocals, so running past it means the walk and the lazy homing disagree
            // about which variables are register locals.
            if (nextLocalRegister >= temporaryBase) {
                throw new IllegalStateException("More register locals than counted: " + variable);
            }
            int register = nextLocalRegister++;
            fn.nameRegister(register, variable.name(), type.spelling(),
                    representation.registerType(type), variable.span(),
                    scopeOf(declarator), TypePrinter.spellDeclaration(type, variable.name()));
            home = new Home.InRegister(register, type);
        } else {
            int local = addLocal(variable.name(), type, variable.span(), scopeOf(declarator));
            home = new Home.InFrame(local, type);
        }
        homes.put(variable, home);
        return home;
    }

    /** The hidden aggregate-return address register, or {@code -1}. */
    int sretRegister() {
        return sretRegister;
    }

    /** Lowers the body, sealing the final block with the function's fall-off behaviour. */
    IrFunction lower() {
        for (BlockItem item : definition.body().items()) {
            blockItem(item);
        }
        // An unterminated block that holds no code and has no predecessors is dropped instead of
        // being given a return, so a body ending in return or goto adds no extra block.
        if (!fn.isTerminated() && !fn.dropCurrentBlockIfDead()) {
            // Falling off the end returns a zero of the return type, or nothing for void and
            // record returns.
            implicitReturn(closingBrace(definition.body()));
        }
        IrFunction function = fn.build(temporaryBase, maxRegister);
        // A function with 4090 registers and a call window of 10 exceeds the 4096 limit; the
        // function is still built and returned, and the limit is only reported.
        if (maxRegister + function.callWindow() > 4096) {
            // The call window's registers count toward the function's register pressure.
            module.sink.report(DiagnosticCode.PROGRAM_TOO_LARGE,
                    definition.declarator().span(), "limit", "registers per function (4096)");
        }
        if (function.frameBytes() > 1048576L) {
            module.sink.report(DiagnosticCode.PROGRAM_TOO_LARGE,
                    definition.declarator().span(), "limit", "frame size (1048576 bytes)");
        }
        return function;
    }

    private void implicitReturn(Span span) {
        if (returnType.isVoid() || returnType.isRecord()) {
            // A record return sends nothing back in a register, because the result was already
            // copied through the sret address.
            fn.terminate(new IrTerminator.Return(-1, span)); // aggregate returns are sret calls
            return;
        }
        int zero = temporary();
        // The zero is a constant of the return type's register type, so a double or pointer return
        // gets a zero of its own width.
        fn.emit(new IrInstruction.Const(zero, representation.registerType(returnType), 0, span));
        fn.terminate(new IrTerminator.Return(zero, span));
    }

    /** The closing brace: the body's last character. */
    private static Span closingBrace(CompoundStatement body) {
        Span span = body.span();
        if (span.isNone() || span.length() == 0) {
            return span;
        }
        // A body spanning [10, 50) maps to [49, 50), the final character, where an implicit return
        // is attributed.
        return new Span(span.sourceId(), span.end() - 1, span.end());
    }

    private void blockItem(BlockItem item) {
        switch (item) {
            case Declaration declaration -> declaration(declaration);
            case Label label -> label(label);
            case UnlabeledStatement statement -> statement(statement);
        }
    }

    /** Emits one statement and its leading labels, reclaiming its temporaries. */
    void statement(Statement statement) {
        // Temporaries taken by nested statements are reclaimed when the statement ends, so
        // register use is bounded by the deepest nesting, not by the length of the body.
        int mark = temporaryMark();
        switch (statement) {
            case LabeledStatement labeled -> {
                label(labeled.label());
                statement(labeled.statement());
            }
            case UnlabeledStatement unlabeled -> unlabeled(unlabeled);
        }
        releaseTemporaries(mark);
    }

    private void unlabeled(UnlabeledStatement statement) {
        switch (statement) {
            case ExpressionStatement expression -> {
                Expression value = expression.expression();
                if (value != null) {
                    expressions.discard(value);
                }
            }
            case CompoundStatement compound -> {
                blocks.push(compound.span());
                for (BlockItem item : compound.items()) {
                    blockItem(item);
                }
                blocks.pop();
            }
            case IfStatement ifStatement -> ifStatement(ifStatement);
            case SwitchStatement switchStatement -> switchStatement(switchStatement);
            case WhileStatement whileStatement -> whileStatement(whileStatement);
            case DoStatement doStatement -> doStatement(doStatement);
            case ForStatement forStatement -> forStatement(forStatement);
            case GotoStatement gotoStatement -> {
                int target = labelBlock(model.labelOf(gotoStatement));
                fn.terminate(new IrTerminator.Jump(target, gotoStatement.span()));
                // After an unconditional transfer, later statements are emitted into a fresh block
                // that has no predecessor, which keeps them from being appended to a terminated
                // block.
                fn.switchTo(fn.newBlock()); // implicit code after an unconditional transfer
            }
            case ContinueStatement continueStatement -> {
                // peek returns null on an empty deque; sema is expected to reject a stray continue
                // or break, so reaching either throw here is an internal error.
                Integer target = continueTargets.peek();
                if (target == null) {
                    throw new IllegalStateException("continue outside a loop");
                }
                fn.terminate(new IrTerminator.Jump(target, continueStatement.span()));
                fn.switchTo(fn.newBlock());
            }
            case BreakStatement breakStatement -> {
                Integer target = breakTargets.peek();
                if (target == null) {
                    throw new IllegalStateException("break outside a loop or switch");
                }
                fn.terminate(new IrTerminator.Jump(target, breakStatement.span()));
                fn.switchTo(fn.newBlock());
            }
            case ReturnStatement returnStatement -> returnStatement(returnStatement);
        }
    }

    private void ifStatement(IfStatement statement) {
        blocks.push(statement.span());
        int thenBlock = fn.newBlock();
        Statement elseBranch = statement.elseBranch();
        int elseBlock = elseBranch == null ? -1 : fn.newBlock();
        int join = fn.newBlock();
        int condition = expressions.condition(statement.condition());
        fn.terminate(new IrTerminator.Branch(
                condition, thenBlock, elseBranch == null ? join : elseBlock, statement.span()));
        fn.switchTo(thenBlock);
        statement(statement.thenBranch());
        jumpTo(join, statement.span());
        if (elseBranch != null) {
            fn.switchTo(elseBlock);
            statement(elseBranch);
            jumpTo(join, statement.span());
        }
        fn.switchTo(join);
        blocks.pop();
    }

    private void whileStatement(WhileStatement statement) {
        blocks.push(statement.span());
        int condition = fn.newBlock();
        int body = fn.newBlock();
        int exit = fn.newBlock();
        jumpTo(condition, statement.span());
        fn.switchTo(condition);
        int value = expressions.condition(statement.condition());
        fn.terminate(new IrTerminator.Branch(value, body, exit, statement.span()));
        fn.switchTo(body);
        loopBody(statement.body(), exit, condition);
        jumpTo(condition, statement.span());
        fn.switchTo(exit);
        blocks.pop();
    }

    private void doStatement(DoStatement statement) {
        blocks.push(statement.span());
        int body = fn.newBlock();
        int condition = fn.newBlock();
        int exit = fn.newBlock();
        jumpTo(body, statement.span());
        fn.switchTo(body);
        loopBody(statement.body(), exit, condition);
        jumpTo(condition, statement.span());
        fn.switchTo(condition);
        int value = expressions.condition(statement.condition());
        fn.terminate(new IrTerminator.Branch(value, body, exit, statement.span()));
        fn.switchTo(exit);
        blocks.pop();
    }

    /**
     * {@code continue} targets the step block, which jumps to the condition: falling into the
     * condition directly would skip the step. A missing condition is an infinite loop — the
     * exit block is reachable only by {@code break}.
     */
    private void forStatement(ForStatement statement) {
        blocks.push(statement.span());
        // Init-clause declarations take their debug scope from the start of the for statement.
        forClause = true;
        Declaration initDeclaration = statement.initDeclaration();
        if (initDeclaration != null) {
            declaration(initDeclaration);
        }
        Expression initExpression = statement.initExpression();
        if (initExpression != null) {
            expressions.discard(initExpression);
        }
        forClause = false;
        int condition = fn.newBlock();
        int body = fn.newBlock();
        // The step block has its own block so that a continue runs the increment before testing
        // the condition again.
        int step = fn.newBlock();
        int exit = fn.newBlock();
        jumpTo(condition, statement.span());
        fn.switchTo(condition);
        Expression controlling = statement.condition();
        if (controlling == null) {
            fn.terminate(new IrTerminator.Jump(body, statement.span()));
        } else {
            int value = expressions.condition(controlling);
            fn.terminate(new IrTerminator.Branch(value, body, exit, statement.span()));
        }
        fn.switchTo(body);
        loopBody(statement.body(), exit, step);
        jumpTo(step, statement.span());
        fn.switchTo(step);
        Expression increment = statement.step();
        if (increment != null) {
            expressions.discard(increment);
        }
        jumpTo(condition, statement.span());
        fn.switchTo(exit);
        blocks.pop();
    }

    private void loopBody(Statement body, int breakTarget, int continueTarget) {
        breakTargets.push(breakTarget);
        continueTargets.push(continueTarget);
        statement(body);
        continueTargets.pop();
        breakTargets.pop();
    }

    /** Dispatch to a matching case, else default, else the switch's end. */
    private void switchStatement(SwitchStatement statement) {
        blocks.push(statement.span());
        SwitchTable table = model.switchTableOf(statement);
        CType controllingType = table.controllingType().unqualified();
        int value = expressions.value(statement.controllingExpression());
        List<Integer> targets = new ArrayList<>();
        for (SwitchTable.Case entry : table.cases()) {
            int block = fn.newBlock();
            // The case blocks are keyed by label node identity, so label() can find the block when
            // the body's case label is reached, however deeply it is nested.
            caseBlocks.put(entry.label(), block);
            targets.add(block);
        }
        DefaultLabel defaultLabel = table.defaultLabel();
        int exit = fn.newBlock();
        // With no default label, an unmatched value jumps straight to the exit, and no default
        // block is created.
        int defaultBlock = defaultLabel == null ? exit : fn.newBlock();
        if (defaultLabel != null) {
            caseBlocks.put(defaultLabel, defaultBlock);
        }
        dispatch(statement, table, controllingType, value, targets, defaultBlock);
        // The body is entered only through its labels; this block holds any code before the
        // first of them.
        int body = fn.newBlock();
        fn.switchTo(body);
        // A switch pushes only a break target, so a continue inside it still reaches the enclosing
        // loop's continue target.
        breakTargets.push(exit);
        statement(statement.body());
        breakTargets.pop();
        jumpTo(exit, statement.span());
        fn.switchTo(exit);
        blocks.pop();
    }

    /**
     * Dispatches on {@code value}: a {@link IrTerminator.Switch} for 32-bit controlling types,
     * a chain of compares otherwise.
     */
    private void dispatch(SwitchStatement statement, SwitchTable table, CType controllingType,
            int value, List<Integer> targets, int defaultBlock) {
        Span span = statement.span();
        IrType type = representation.registerType(controllingType);
        List<SwitchTable.Case> cases = table.cases();
        // Only 32-bit controlling types use the Switch terminator; its case values are narrowed
        // with intValue, which is exact for values that fit an I32.
        if (type == IrType.I32) {
            List<Integer> values = new ArrayList<>();
            for (SwitchTable.Case entry : cases) {
                values.add(entry.value().intValue());
            }
            fn.terminate(new IrTerminator.Switch(value, values, targets, defaultBlock, span));
            return;
        }
        // Wider types compare one case at a time in table order, and the first equal case wins;
        // falling through every compare jumps to the default block.
        for (int index = 0; index < cases.size(); index++) {
            int mark = temporaryMark();
            int constant = temporary();
            int equal = temporary();
            long caseValue = cases.get(index).value().longValue();
            fn.emit(new IrInstruction.Const(constant, type, caseValue, span));
            fn.emit(new IrInstruction.Binary(
                    equal, IrBinaryOp.EQ, type, value, constant, span));
            // Each case continues the chain in a block of its own; its temporaries are
            // reclaimed once branched on.
            int next = fn.newBlock();
            fn.terminate(new IrTerminator.Branch(equal, targets.get(index), next, span));
            fn.switchTo(next);
            // Releasing at the mark reuses the same two scratch registers for every compare, so a
            // long chain does not raise maxRegister.
            releaseTemporaries(mark);
        }
        fn.terminate(new IrTerminator.Jump(defaultBlock, span));
    }

    private void returnStatement(ReturnStatement statement) {
        Span span = statement.span();
        Expression value = statement.value();
        if (value == null) {
            fn.terminate(new IrTerminator.Return(-1, span));
        } else if (returnType.isRecord()) {
            // The returned aggregate is copied into the caller's buffer at the address in the sret
            // register, and no value is returned in a register.
            int source = expressions.aggregate(value);
            fn.emit(new IrInstruction.MemoryCopy(
                    sretRegister, source, Math.toIntExact(representation.sizeOf(returnType)), span));
            fn.terminate(new IrTerminator.Return(-1, span));
        } else if (returnType.isVoid()) {
            // The expression is still evaluated for its side effects, and then nothing is
            // returned.
            expressions.discard(value); // `return expr;` is a void expression statement first
            fn.terminate(new IrTerminator.Return(-1, span));
        } else {
            fn.terminate(new IrTerminator.Return(expressions.value(value), span));
        }
        // The fresh block has no predecessor until a label jumps into it; lower() drops it if it
        // is dead at the end.
        fn.switchTo(fn.newBlock()); // code after `return` is unreachable
    }

    private void label(Label label) {
        int block = switch (label) {
            case IdentifierLabel identifier -> labelBlock(model.labelOf(identifier));
            case CaseLabel caseLabel -> caseBlock(caseLabel);
            case DefaultLabel defaultLabel -> caseBlock(defaultLabel);
        };
        // A label ends the current block with a fall-through jump into the label's block, unless
        // that block is already terminated, so code flows into the labelled statement as it does
        // in C.
        jumpTo(block, label.span());
        fn.switchTo(block);
    }

    private int caseBlock(AstNode label) {
        Integer block = caseBlocks.get(label);
        if (block == null) {
            throw new IllegalStateException("Case label outside its switch: " + label);
        }
        return block;
    }

    private int labelBlock(LabelSymbol label) {
        Integer block = labelBlocks.get(label);
        if (block == null) {
            // A goto can come before its label, so the block is created by whichever of the two is
            // lowered first and shared by identity on the LabelSymbol.
            block = fn.newBlock();
            labelBlocks.put(label, block);
        }
        return block;
    }

    private void jumpTo(int block, Span span) {
        if (!fn.isTerminated()) {
            fn.terminate(new IrTerminator.Jump(block, span));
        }
    }

    private void declaration(Declaration declaration) {
        if (declaration instanceof SimpleDeclaration simple) {
            for (InitDeclarator declarator : simple.declarators()) {
                Symbol declared = model.symbolOf(declarator).orElse(null);
                if (declared instanceof VariableSymbol variable
                        && variable.storageDuration() == StorageDuration.AUTOMATIC) {
                    // Each declaration's temporaries are its own: without reclamation a
                    // loop-body declaration would accumulate scratch registers.
                    int mark = temporaryMark();
                    // A re-executed declaration reuses its home.
                    Home home = homeOf(variable, declarator.span());
                    Optional<Initialization> initialization = model.initializationOf(declarator);
                    if (initialization.isPresent()) {
                        initialize(home, initialization.get(), declarator.span());
                        if (home instanceof Home.InRegister register
                                && register.type().isPointer()) {
                            // Marks the pointer register as initialised by its declaration.
                            fn.initialisedByDeclaration(register.register());
                        }
                    }
                    releaseTemporaries(mark);
                }
            }
        }
    }

    /** Materialises an initialization into an automatic object's home. */
    private void initialize(Home home, Initialization initialization, Span span) {
        switch (home) {
            case Home.InRegister register -> {
                IrType type = representation.registerType(register.type());
                if (initialization.writes().isEmpty()) {
                    // An initialization with no writes zero-fills the register, as an empty brace
                    // initializer does for a scalar.
                    fn.emit(new IrInstruction.Const(register.register(), type, 0, span));
                } else {
                    // A scalar register local takes only its first write; a string initializer
                    // cannot reach a register local, because arrays are not scalar.
                    InitialValue value = initialization.writes().getFirst().value();
                    if (value instanceof InitialValue.ExpressionValue expression) {
                        int result = expressions.value(expression.expression());
                        fn.emit(new IrInstruction.Move(register.register(), type, result, span));
                    } else {
                        throw new IllegalStateException("String initializer for a register local");
                    }
                }
            }
            case Home.InFrame frame -> {
                int address = temporary();
                fn.emit(new IrInstruction.LocalAddress(address, frame.local(), span));
                expressions.initializeMemory(address, initialization, span);
            }
            case Home.InGlobal ignored ->
                    throw new IllegalStateException("Static object initialised at run time");
        }
    }
}
