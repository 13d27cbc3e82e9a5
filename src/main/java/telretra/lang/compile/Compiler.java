/*
 * Turns a request into a compiled program or a failure. Preprocessing and parsing come first; then
 * the player's features, includes and host calls are checked against the profile; then come
 * analysis, lowering, IR verification, linking and emission. Every stage reports into one
 * diagnostics list through a sink that appends to it. The list is checked for errors at three
 * points, and a Failure returns everything reported so far. Lowering that yields invalid IR throws
 * instead of reporting.
 */
package telretra.lang.compile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.Expression;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.emit.BytecodeEmitter;
import telretra.lang.ir.IrModule;
import telretra.lang.ir.IrProblem;
import telretra.lang.ir.IrVerifier;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.link.CrossUnitCheck;
import telretra.lang.link.Linker;
import telretra.lang.lower.ModuleLowering;
import telretra.lang.parse.Parser;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.IncludeDirective;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.profile.FeatureGate;
import telretra.lang.profile.FeatureUsage;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.SemanticModel;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;

/**
 * Compiles a translation unit to a program: preprocessing, parsing, the profile's gate over the
 * player's sources, analysis, lowering, linking and emission. Each stage that reports an error
 * ends the compile with a {@link CompilationResult.Failure}.
 */
public final class Compiler {

    /** The prefix of the compiler's own names, which no profile gates. */
    private static final String INTERNAL = "__telretra_";

    private Compiler() {
    }

    public static CompilationResult compile(CompilationRequest request) {
        List<Diagnostic> diagnostics = new ArrayList<>();
        DiagnosticSink sink = diagnostics::add;
        var preprocessor = new Preprocessor(request.sources(), request.includes(), PreprocessorOptions.defaults(), sink);
        // The gate below reads the includes, directives and macro invocations that the
        // preprocessor recorded during this tokenizing, so it has to run after the parse.
        TranslationUnit unit = new Parser(Parsers.tokenize(request.main(), preprocessor, sink), sink)
                .parseTranslationUnit();
        if (hasErrors(diagnostics)) {
            return new CompilationResult.Failure(diagnostics);
        }
        List<FeatureUsage> usages = new ArrayList<>();
        // Usages come from the syntax tree and from the directives, each kept only where the
        // playerSources predicate accepts its source.
        usages.addAll(FeatureGate.playerUsages(unit, preprocessor.invocations(), request.playerSources()));
        usages.addAll(FeatureGate.playerUsages(preprocessor.directives(), preprocessor.invocations(),
                request.playerSources()));
        LanguageProfile profile = request.profile();
        for (IncludeDirective include : preprocessor.includes()) {
            // Includes with no place in the sources, or outside the player's sources, are neither
            // counted nor gated.
            if (!include.span().isNone() && request.playerSources().test(include.span().sourceId())) {
                usages.add(new FeatureUsage(LanguageFeature.INCLUDE_DIRECTIVE, include.span()));
                // A header is locked only when it resolved, is a standard header and the profile
                // does not allow it. The unlock argument is "none" when the profile names no
                // unlock.
                if (include.resolved() != null && StandardHeaders.exists(include.name())
                        && !profile.allowsHeader(include.name())) {
                    locked(sink, include.span(), "header", include.name(),
                            profile.headerUnlocks().getOrDefault(include.name(), "none"));
                }
            }
        }
        for (FeatureUsage usage : usages) {
            LanguageFeature feature = usage.feature();
            if (!profile.allows(feature)) {
                // The feature's name is given in readable form, so INCLUDE_DIRECTIVE becomes
                // "include directive". Without a named unlock, the unlock argument is "act:" plus
                // the feature's stage number.
                locked(sink, usage.span(), "feature", feature.name().toLowerCase(Locale.ROOT).replace('_', ' '),
                        profile.unlockOf(feature).orElse("act:" + feature.stage().number()));
            }
        }
        // Gate errors do not stop analysis, so the locked constructs and the semantic errors are
        // reported together.
        SemanticModel model = SemanticModel.analyze(unit, sink);
        gateCalls(unit, model, request, sink);
        if (hasErrors(diagnostics)) {
            return new CompilationResult.Failure(diagnostics);
        }
        CrossUnitCheck.check(List.of(model), sink);
        boolean hasMain = false;
        for (FunctionSymbol function : model.functionDeclarations()) {
            hasMain |= function.name().equals("main") && function.isDefined();
        }
        // NO_MAIN_FUNCTION is an error code, yet lowering and linking still run, so their
        // diagnostics join it before the check after linking.
        if (!hasMain) {
            sink.report(DiagnosticCode.NO_MAIN_FUNCTION, Span.NONE);
        }
        List<String> paths = new ArrayList<>();
        // Ids are probed upward from 0 until the manager no longer holds one. The index of each
        // path in the list therefore equals its source id, which the line counts below rely on.
        for (int id = 0; request.sources().contains(new Span(id, 0, 0)); id++) {
            paths.add(request.sources().get(id).path());
        }
        IrModule module = ModuleLowering.lower(model, paths, request.options().lowering(), sink);
        List<IrProblem> problems = IrVerifier.verify(module);
        if (!problems.isEmpty()) {
            throw new IllegalStateException("The lowering produced invalid IR: " + problems);
        }
        IrModule linked = Linker.link(List.of(module), request.options().lowering(), sink);
        // With warningsAsErrors on, any diagnostic at all fails the compile at this point.
        if (hasErrors(diagnostics) || request.options().warningsAsErrors() && !diagnostics.isEmpty()) {
            return new CompilationResult.Failure(diagnostics);
        }
        BytecodeProgram program = BytecodeEmitter.emit(linked);
        Map<String, Integer> lines = new LinkedHashMap<>();
        for (int id = 0; id < paths.size(); id++) {
            // Only the player's sources get a line count.
            if (request.playerSources().test(id)) {
                lines.put(paths.get(id), lineCount(request.sources().get(id)));
            }
        }
        return new CompilationResult.Success(program, diagnostics, lines, usages);
    }

    /** Reports a call in the player's sources to a host function the profile does not grant. */
    private static void gateCalls(AstNode node, SemanticModel model, CompilationRequest request, DiagnosticSink sink) {
        // The callee is taken with its parentheses stripped, so in (puts)(s) the call is gated by
        // puts. Only undeclared-body functions count here: defined functions and names with the
        // internal prefix are never gated.
        if (node instanceof CallExpression call && unparenthesized(call.callee()) instanceof IdentifierExpression callee
                && !callee.span().isNone() && request.playerSources().test(callee.span().sourceId())
                && model.symbolOf(callee).orElse(null) instanceof FunctionSymbol function && !function.isDefined()
                && !function.name().startsWith(INTERNAL) && !request.profile().allowsFunction(function.name())) {
            locked(sink, callee.span(), "function", function.name(),
                    request.profile().functionUnlockOf(function.name()).orElse("none"));
        }
        // The walk covers the whole tree, so calls nested inside arguments or other calls are
        // gated as well.
        for (AstNode child : node.children()) {
            gateCalls(child, model, request, sink);
        }
    }

    private static Expression unparenthesized(Expression expression) {
        return expression instanceof ParenthesizedExpression parenthesized
                ? unparenthesized(parenthesized.expression()) : expression;
    }

    private static void locked(DiagnosticSink sink, Span span, String kind, String name, String unlock) {
        sink.report(DiagnosticCode.LOCKED_CONSTRUCT, span, "kind", kind, "name", name, "unlock", unlock);
    }

    private static boolean hasErrors(List<Diagnostic> diagnostics) {
        return diagnostics.stream().anyMatch(Diagnostic::isError);
    }

    /** The lines of a source, a last line without its break included. */
    private static int lineCount(SourceFile file) {
        String text = file.text();
        if (text.isEmpty()) {
            return 0;
        }
        // When the text ends with a break, its end offset falls on the empty line after it. That
        // line is not counted, so "a\nb\n" and "a\nb" both count as the same number of lines.
        int last = file.lineMap().lineOf(text.length());
        return text.endsWith("\n") || text.endsWith("\r") ? last - 1 : last;
    }
}
