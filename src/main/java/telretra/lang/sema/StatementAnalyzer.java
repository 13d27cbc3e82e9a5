/*
 * Checks the statements and labels of function bodies, reporting diagnostics and recording results
 * in the shared analysis tables. `collectLabels` must run over a body before its statements are
 * analyzed, because `gotoStatement` accepts only labels already declared as defined in the
 * function's label scope. Statement analysis pushes and pops block scopes on the shared `Analysis`
 * and reports unused variables as each scope closes. Per-function state lives in the
 * `FunctionContext`: `loopDepth` counts enclosing loop bodies, and a stack of `SwitchContext`s
 * collects case values and the default label, which become a `SwitchTable` once a switch body is
 * done. The `completesNormally` methods read those tables, constants and resolved uses, so they
 * give meaningful answers only after analysis.
 */
package telretra.lang.sema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.BlockItem;
import telretra.lang.ast.BreakStatement;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CaseLabel;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.ContinueStatement;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.DoStatement;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.ForStatement;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.IfStatement;
import telretra.lang.ast.IterationStatement;
import telretra.lang.ast.Label;
import telretra.lang.ast.LabeledStatement;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.ReturnStatement;
import telretra.lang.ast.Statement;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.UnlabeledStatement;
import telretra.lang.ast.WhileStatement;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.Phrase;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.IntegerType;

/// Checks statements and labels.
///
final class StatementAnalyzer {
    /**
     * Shared analysis state: the scope stack, the current function context, the result tables and
     * the diagnostic sink.
     */
    private final Analysis analysis;

    StatementAnalyzer(Analysis analysis) {
        this.analysis = analysis;
    }

    void collectLabels(CompoundStatement body, Scope labelScope) {
        // The cast selects the private `AstNode` overload; without it the call would resolve to
        // this more specific overload and recurse forever.
        collectLabels((AstNode) body, labelScope);
    }

    private void collectLabels(AstNode node, Scope labelScope) {
        if (node instanceof IdentifierLabel label) {
            String name = label.name().name();
            // Labels have function scope, so every label in the body, however deeply nested in
            // statements, lands in the one label scope passed in.
            var existing = labelScope.lookupLocal(name).orElse(null);
            if (existing != null) {
                analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, label.name().span(), existing.span(),
                    "name", name);
                // The repeated label is mapped to the first symbol, so later lookups on this node
                // still resolve to a label.
                analysis.tables.labels.put(label, (LabelSymbol)existing);
                return;
            }
            // The `true` flag marks a defined label, unlike the placeholder `gotoStatement`
            // creates with `false` for a missing target.
            LabelSymbol symbol = analysis.newLabel(name, label.name().span(), true);
            labelScope.declare(name, symbol);
            analysis.tables.labels.put(label, symbol);
            // Both the label node and its name node map to the symbol, so a lookup from either
            // node finds it.
            analysis.tables.declarations.put(label, symbol);
            analysis.tables.declarations.put(label.name(), symbol);
            return;
        }
        // The walk does not descend into expressions or declarations; only statement structure is
        // searched for labels.
        if (node instanceof Expression || node instanceof Declaration) {
            return;
        }
        for (AstNode child : node.children()) {
            collectLabels(child, labelScope);
        }
    }

    /**
     * Unlike `compound`, this pushes no block scope and reports no unused variables; the items go
     * into whatever scope the caller has current.
     */
    void analyzeBody(CompoundStatement body) {
        for (BlockItem item : body.items()) {
            item(item);
        }
    }

    void analyze(Statement statement) {
        switch (statement) {
            case LabeledStatement labeled -> {
                // The label is handled before its statement, so a `case` or `default` registers
                // with the enclosing switch before the labelled statement is analyzed.
                label(labeled.label());
                analyze(labeled.statement());
            }
            case UnlabeledStatement unlabeled -> unlabeled(unlabeled);
        }
    }

    private void item(BlockItem item) {
        switch (item) {
            case Declaration declaration -> analysis.declarations.analyzeBlockDeclaration(declaration);
            case Label label -> label(label);
            case UnlabeledStatement statement -> unlabeled(statement);
        }
    }

    // -- statements --

    private void unlabeled(UnlabeledStatement statement) {
        switch (statement) {
            case ExpressionStatement s -> {
                if (s.expression() != null) {
                    // The expression is analyzed first so the callee identifier is resolved in
                    // `tables.uses` before `calledFunction` reads it.
                    analysis.expressions.value(s.expression());
                    // Only a statement that is itself a direct call to a named function is
                    // checked, e.g. `(f)(x);` can warn but `x = f();` cannot; nodiscard functions
                    // returning void never warn.
                    FunctionSymbol called = calledFunction(s.expression());
                    if (called != null && called.attributes().contains(StandardAttribute.NODISCARD)
                            && !called.type().returnType().isVoid()) {
                        analysis.report(DiagnosticCode.DISCARDED_RESULT, s.span(), "name", called.name());
                    }
                }
            }
            case CompoundStatement s -> compound(s);
            case IfStatement s -> ifStatement(s);
            case SwitchStatement s -> switchStatement(s);
            case WhileStatement s -> whileStatement(s);
            case DoStatement s -> doStatement(s);
            case ForStatement s -> forStatement(s);
            case GotoStatement s -> gotoStatement(s);
            case ContinueStatement s -> continueStatement(s);
            case BreakStatement s -> breakStatement(s);
            case ReturnStatement s -> returnStatement(s);
        }
    }

    private void compound(CompoundStatement compound) {
        // Unused variables are reported before the pop, while the scope still holds the block's
        // symbols.
        Scope scope = analysis.pushScope(Scope.Kind.BLOCK, compound);
        for (BlockItem item : compound.items()) {
            item(item);
        }
        reportUnused(scope);
        analysis.popScope();
    }

    private void secondaryBlock(Statement body) {
        // A compound body already opens its own scope, so no extra scope is wrapped around it.
        if (body instanceof CompoundStatement compound) {
            compound(compound);
        } else {
            // A single substatement still opens a block scope.
            Scope scope = analysis.pushScope(Scope.Kind.BLOCK, body);
            analyze(body);
            reportUnused(scope);
            analysis.popScope();
        }
    }

    private void ifStatement(IfStatement statement) {
        // This outer scope encloses the condition and both branches; each branch also gets its own
        // inner scope through `secondaryBlock`.
        Scope scope = analysis.pushScope(Scope.Kind.BLOCK, statement);
        analysis.expressions.scalar(statement.condition(), "if");
        secondaryBlock(statement.thenBranch());
        if (statement.elseBranch() != null) {
            secondaryBlock(statement.elseBranch());
        }
        reportUnused(scope);
        analysis.popScope();
    }

    private void switchStatement(SwitchStatement statement) {
        Scope scope = analysis.pushScope(Scope.Kind.BLOCK, statement);
        ExpressionAnalyzer.Value controlling = analysis.expressions.value(statement.controllingExpression());
        CType type;
        // An integer controlling value is compared in its promoted type, and that conversion is
        // recorded on the expression for later stages.
        if (controlling.type().isInteger()) {
            type = analysis.layout.promote(controlling.type());
            analysis.recordConverted(statement.controllingExpression(), type);
        } else {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, statement.controllingExpression().span(),
                "context", "switch", "expected", Phrase.INTEGER_TYPE, "actual", Analysis.spell(controlling.info().type()));
            // After a type error `int` is used so case labels inside the body can still be
            // converted and checked for duplicates.
            type = IntegerType.INT;
        }
        Analysis.FunctionContext function = analysis.requireFunction();
        Analysis.SwitchContext switchContext = new Analysis.SwitchContext(type);
        // The context is pushed only around the body, so case and default labels anywhere in it
        // register here; a nested switch pushes its own context and keeps its labels out of this
        // one.
        function.switches.push(switchContext);
        secondaryBlock(statement.body());
        function.switches.pop();
        // The table is recorded after the body, once all labels are known; `hasDefault` later
        // reads it from here.
        analysis.tables.switchTables.put(statement,
            new SwitchTable(type, switchContext.cases, switchContext.defaultLabel));
        reportUnused(scope);
        analysis.popScope();
    }

    private void whileStatement(WhileStatement statement) {
        Scope scope = analysis.pushScope(Scope.Kind.BLOCK, statement);
        // The condition is analyzed in the while's scope before the body, outside the loop depth.
        analysis.expressions.scalar(statement.condition(), "while");
        loopBody(statement.body());
        reportUnused(scope);
        analysis.popScope();
    }

    private void doStatement(DoStatement statement) {
        Scope scope = analysis.pushScope(Scope.Kind.BLOCK, statement);
        // The body comes before the condition, in source order.
        loopBody(statement.body());
        analysis.expressions.scalar(statement.condition(), "do");
        reportUnused(scope);
        analysis.popScope();
    }

    private void forStatement(ForStatement statement) {
        Scope scope = analysis.pushScope(Scope.Kind.BLOCK, statement);
        // The clauses are analyzed in source order, so the condition, step and body can see names
        // the first clause declares.
        if (statement.initDeclaration() != null) {
            // Declarations in the first clause belong to the for statement's block scope.
            analysis.declarations.analyzeForDeclaration(statement.initDeclaration());
        }
        if (statement.initExpression() != null) {
            analysis.expressions.value(statement.initExpression());
        }
        // An absent condition is allowed; `completesNormally` treats such a loop as exiting only
        // through `break`.
        if (statement.condition() != null) {
            analysis.expressions.scalar(statement.condition(), "for");
        }
        if (statement.step() != null) {
            analysis.expressions.value(statement.step());
        }
        loopBody(statement.body());
        reportUnused(scope);
        analysis.popScope();
    }

    /// Analyzes a loop body, tracking the nesting of iteration statements
    /// for `continue` and treating the body as a secondary block.
    private void loopBody(Statement body) {
        Analysis.FunctionContext function = analysis.requireFunction();
        // Only the body counts as inside the loop, so `continue` in the condition or clauses is
        // not counted as nested in it.
        function.loopDepth++;
        secondaryBlock(body);
        function.loopDepth--;
    }

    private void gotoStatement(GotoStatement statement) {
        Analysis.FunctionContext function = analysis.requireFunction();
        String name = statement.label().name();
        Symbol found = function.labelScope.lookupLocal(name).orElse(null);
        LabelSymbol label;
        // A defined label is used directly; anything else, including an earlier placeholder, falls
        // to the error path.
        if (found instanceof LabelSymbol existing && existing.isDefined()) {
            label = existing;
        } else {
            // The target label is not defined; report it with a similar
            // defined label as a suggestion, if any.
            List<String> candidates = new ArrayList<>();
            Map<String, Span> candidateSpans = new HashMap<>();
            // Only defined labels are offered as suggestions, so placeholders from other bad gotos
            // are never suggested.
            for (Symbol symbol : function.labelScope.symbols()) {
                if (symbol instanceof LabelSymbol candidate && candidate.isDefined()) {
                    candidates.add(candidate.name());
                    candidateSpans.put(candidate.name(), candidate.span());
                }
            }
            // `closest` may yield null when nothing is similar; the suggestion span then falls
            // back to `Span.NONE`.
            String similar = Similarity.closest(name, candidates);
            analysis.reportWithSimilar(DiagnosticCode.UNDEFINED_LABEL, statement.label().span(),
                "similar_label", similar,
                similar == null ? Span.NONE : candidateSpans.getOrDefault(similar, Span.NONE), List.of("name", name));
            // Each goto to a missing label is reported, but all of them share one placeholder
            // symbol created by the first.
            if (found instanceof LabelSymbol undefined) {
                label = undefined;
            } else {
                label = analysis.newLabel(name, statement.label().span(), false);
                function.labelScope.declare(name, label);
            }
        }
        // Every goto is mapped to a label symbol, even when the target is missing.
        analysis.tables.labels.put(statement, label);
    }

    private void continueStatement(ContinueStatement statement) {
        // A switch alone does not permit `continue`; only an enclosing loop body does.
        if (analysis.requireFunction().loopDepth == 0) {
            analysis.report(DiagnosticCode.JUMP_OUTSIDE_LOOP, statement.span(), "keyword", "continue");
        }
    }

    private void breakStatement(BreakStatement statement) {
        Analysis.FunctionContext function = analysis.requireFunction();
        // `break` is accepted inside either a loop body or a switch body.
        if (function.loopDepth == 0 && function.switches.isEmpty()) {
            analysis.report(DiagnosticCode.JUMP_OUTSIDE_LOOP, statement.span(), "keyword", "break");
        }
    }

    private void returnStatement(ReturnStatement statement) {
        Analysis.FunctionContext function = analysis.requireFunction();
        CType returnType = function.returnType();
        Expression value = statement.value();
        if (value == null) {
            // A bare `return;` is reported only when the function's return type is not void.
            if (!returnType.isVoid()) {
                analysis.report(DiagnosticCode.RETURN_WITHOUT_VALUE, statement.span(),
                    "name", function.function.name(), "expected", Analysis.spell(returnType));
            }
            return;
        }
        if (returnType.isVoid()) {
            // The value is still analyzed so errors inside it are reported and its uses recorded,
            // even though it is rejected.
            analysis.expressions.value(value);
            analysis.report(DiagnosticCode.RETURN_VALUE_IN_VOID_FUNCTION, value.span(),
                "name", function.function.name());
            return;
        }
        // With an incomplete return type there is nothing to convert to, so the value is analyzed
        // without an assignment check.
        if (!returnType.isComplete()) {
            // Incomplete return type: only analyze the value.
            analysis.expressions.value(value);
            return;
        }
        // Checks the value as if assigned to an object of the return type, reporting bad
        // conversions with the `return` context.
        analysis.expressions.assign(returnType, value, "return");
    }

    // -- labels --

    private void label(Label label) {
        switch (label) {
            case IdentifierLabel labeled -> {
                // Labels are added by `collectLabels`.
            }
            case CaseLabel caseLabel -> caseLabel(caseLabel);
            case DefaultLabel defaultLabel -> defaultLabel(defaultLabel);
        }
    }

    private void caseLabel(CaseLabel label) {
        // The constant is evaluated before the context check, so the case expression is analyzed
        // even when it is outside any switch.
        Analysis.SwitchContext context = analysis.requireFunction().switches.peek();
        IntegerValue value = analysis.expressions.integerConstant(label.value());
        if (context == null) {
            analysis.report(DiagnosticCode.LABEL_OUTSIDE_SWITCH, label.span(), "keyword", "case");
            return;
        }
        if (value == null) {
            return;
        }
        // Convert the case value to the promoted controlling type.
        IntegerValue converted = analysis.constants.wrap(value.value(), context.controllingType);
        analysis.recordConverted(label.value(), context.controllingType);
        // `caseValues` and `cases` are added to together, so a value that fails here is always in
        // `cases`; the loop finds its first label, and `getFirst` never runs on an empty list.
        if (!context.caseValues.add(converted.value())) {
            SwitchTable.Case prior = context.cases.getFirst();
            for (SwitchTable.Case candidate : context.cases) {
                if (candidate.value().equals(converted.value())) {
                    prior = candidate;
                    break;
                }
            }
            String valueText = converted.value().toString();
            analysis.reportWithNote(DiagnosticCode.DUPLICATE_CASE_LABEL, label.span(),
                new DiagnosticNote("previous_case", prior.label().span(), Map.of("value", valueText)),
                "value", valueText);
            return;
        }
        // Cases are kept in source order for the switch table.
        context.cases.add(new SwitchTable.Case(converted.value(), label));
    }

    private void defaultLabel(DefaultLabel label) {
        Analysis.SwitchContext context = analysis.requireFunction().switches.peek();
        if (context == null) {
            analysis.report(DiagnosticCode.LABEL_OUTSIDE_SWITCH, label.span(), "keyword", "default");
            return;
        }
        // Only the first default is kept; each later one is reported with a note pointing at it.
        if (context.defaultLabel != null) {
            analysis.reportWithNote(DiagnosticCode.DUPLICATE_DEFAULT_LABEL, label.span(),
                DiagnosticNote.of("previous_default", context.defaultLabel.span()));
            return;
        }
        context.defaultLabel = label;
    }

    // -- diagnostics --

    /// Reports unused local variables in `scope`.
    void reportUnused(Scope scope) {
        for (Symbol symbol : scope.symbols()) {
            // Parameters, used variables, variables with linkage, unnamed variables and those
            // marked maybe-unused are all exempt.
            if (symbol instanceof VariableSymbol variable
                    && !variable.isParameter()
                    && !variable.isUsed()
                    && variable.linkage() == Linkage.NONE
                    && !variable.name().isEmpty()
                    && !variable.attributes().contains(StandardAttribute.MAYBE_UNUSED)) {
                analysis.report(DiagnosticCode.UNUSED_VARIABLE, variable.span(), "name", variable.name());
            }
        }
    }

    // -- control flow --

    /// Returns true if a statement can complete normally.
    boolean completesNormally(Statement statement) {
        return switch (statement) {
            // An expression statement completes unless it directly calls a noreturn function; an
            // empty statement has no call and so completes.
            case LabeledStatement s -> completesNormally(s.statement());
            case ExpressionStatement s -> !callsNoreturn(s.expression());
            case CompoundStatement s -> completesNormally(s.items());
            // An if without else can always fall through when the condition is false.
            case IfStatement s -> s.elseBranch() == null
                || completesNormally(s.thenBranch()) || completesNormally(s.elseBranch());
            // Without a default some value matches no label and skips the body; with one, the end
            // is reached only by falling off the body or by a `break` that targets this switch.
            case SwitchStatement s -> !hasDefault(s) || completesNormally(s.body()) || containsBreak(s.body());
            // A non-constant or zero condition can end the loop; a nonzero constant condition
            // leaves only `break`, e.g. `while (1) {}` does not complete.
            case WhileStatement s -> !isConstantTrue(s.condition()) || containsBreak(s.body());
            // With a nonzero constant condition only `break` exits; otherwise the condition is
            // reached by finishing the body or by `continue`, e.g. `do { continue; } while (x);`
            // completes.
            case DoStatement s -> isConstantTrue(s.condition())
                ? containsBreak(s.body()) : completesNormally(s.body()) || containsBreak(s.body()) || containsContinue(s.body());
            // A missing condition behaves like a constant true one, so `for (;;) {}` does not
            // complete.
            case ForStatement s -> (s.condition() != null && !isConstantTrue(s.condition()))
                || containsBreak(s.body());
            // Jumps and returns transfer control away, so they never fall through.
            case GotoStatement s -> false;
            case ContinueStatement s -> false;
            case BreakStatement s -> false;
            case ReturnStatement s -> false;
        };
    }

    /// Returns true if a compound statement's end can be reached: a label
    /// reopens reachability, since a jump may reach it from elsewhere.
    boolean completesNormally(List<BlockItem> items) {
        // E.g. `return 0; L: x++;` gives false after the return, true again at `L`, and true after
        // `x++`; declarations change nothing.
        boolean reachable = true;
        for (BlockItem item : items) {
            switch (item) {
                case Label ignored -> reachable = true;
                case Declaration ignored -> {}
                case UnlabeledStatement s -> {
                    if (reachable) {
                        reachable = completesNormally(s);
                    }
                }
            }
        }
        return reachable;
    }

    private boolean hasDefault(SwitchStatement statement) {
        // A switch with no recorded table, as before analysis, counts as having no default.
        SwitchTable table = analysis.tables.switchTables.get(statement);
        return table != null && table.hasDefault();
    }

    private boolean isConstantTrue(Expression condition) {
        ExpressionInfo info = analysis.tables.expressions.get(condition);
        // Conditions with no recorded info or no constant value are treated as possibly false.
        ConstantValue constant = info == null ? null : info.constant();
        return constant != null && !constant.isZero();
    }

    private boolean callsNoreturn(@Nullable Expression expression) {
        FunctionSymbol called = calledFunction(expression);
        return called != null && called.isNoreturn();
    }

    /**
     * Parentheses are stripped around the call and around the callee; only an identifier resolved
     * to a `FunctionSymbol` counts, so calls through pointers yield null.
     */
    private @Nullable FunctionSymbol calledFunction(@Nullable Expression expression) {
        Expression unwrapped = expression;
        while (unwrapped instanceof ParenthesizedExpression parenthesized) {
            unwrapped = parenthesized.expression();
        }
        if (!(unwrapped instanceof CallExpression call)) {
            return null;
        }
        Expression callee = call.callee();
        while (callee instanceof ParenthesizedExpression parenthesized) {
            callee = parenthesized.expression();
        }
        if (callee instanceof IdentifierExpression identifier
                && analysis.tables.uses.get(identifier) instanceof FunctionSymbol function) {
            return function;
        }
        return null;
    }

    /// Returns true if a `break` targets the enclosing loop or switch.
    private static boolean containsBreak(Statement statement) {
        // Only breaks that would leave the statement being checked count; other statements contain
        // no break of interest.
        return switch (statement) {
            case BreakStatement ignored -> true;
            case LabeledStatement s -> containsBreak(s.statement());
            case CompoundStatement s -> containsBreak(s.items());
            case IfStatement s -> containsBreak(s.thenBranch())
                || (s.elseBranch() != null && containsBreak(s.elseBranch()));
            // A nested switch or loop captures the break.
            case SwitchStatement ignored -> false;
            case IterationStatement ignored -> false;
            default -> false;
        };
    }

    private static boolean containsBreak(List<BlockItem> items) {
        for (BlockItem item : items) {
            // Label items are skipped; the statement a label precedes is a separate item and is
            // still checked.
            if (item instanceof UnlabeledStatement s && containsBreak(s)) {
                return true;
            }
        }
        return false;
    }

    /// Returns true if a `continue` targets the enclosing loop.
    private static boolean containsContinue(Statement statement) {
        // Unlike `containsBreak`, a nested switch is searched, since a `continue` inside it still
        // targets the enclosing loop.
        return switch (statement) {
            case ContinueStatement ignored -> true;
            case LabeledStatement s -> containsContinue(s.statement());
            case CompoundStatement s -> {
                for (BlockItem item : s.items()) {
                    if (item instanceof UnlabeledStatement inner && containsContinue(inner)) {
                        yield true;
                    }
                }
                yield false;
            }
            case IfStatement s -> containsContinue(s.thenBranch())
                || (s.elseBranch() != null && containsContinue(s.elseBranch()));
            case SwitchStatement s -> containsContinue(s.body());
            // A nested loop captures the continue.
            default -> false;
        };
    }

    /// The span of a compound statement's closing brace.
    static Span closingBrace(CompoundStatement body) {
        // A none or empty span is returned as is; otherwise the result covers the last character,
        // e.g. a body spanning 10 to 25 gives 24 to 25.
        Span span = body.span();
        if (span.isNone() || span.length() == 0) {
            return span;
        }
        return new Span(span.sourceId(), span.end() - 1, span.end());
    }
}
