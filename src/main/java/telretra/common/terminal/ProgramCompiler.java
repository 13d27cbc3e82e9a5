package telretra.common.terminal;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telretra.content.compile.ProgramCompilation;
import telretra.content.exec.ProgramLoader;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.compile.CompilationResult;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.LineColumn;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

/**
 * Compiles a project into the report the terminal and the editor show. Safe on any thread and on
 * either side.
 */
public final class ProgramCompiler {

    /**
     * One catalogue per locale, built once and shared across threads.
     */
    private static final Map<TelretraLocale, Messages> MESSAGES = new ConcurrentHashMap<>();

    private ProgramCompiler() {
    }

    /** Compiles {@code main} with the other files as its headers, under the profile. */
    public static ProgramCompilation.Report compile(Map<String, String> files, String main, TelretraLocale locale,
            LanguageProfile profile) {
        if (!files.containsKey(main)) {
            // Without the entry file the compiler is not run: a failed report with no entries.
            return new ProgramCompilation.Report(false, List.of());
        }
        ProgramLoader.Compiled compiled = ProgramLoader.compile(files, main, profile);
        DiagnosticRenderer renderer = new DiagnosticRenderer(compiled.sources(), messages(locale));
        CompilationResult result = compiled.result();
        return new ProgramCompilation.Report(result instanceof CompilationResult.Success,
                result.diagnostics().stream().map(diagnostic -> entry(compiled.sources(), renderer, diagnostic))
                        .toList());
    }

    private static ProgramCompilation.Entry entry(SourceManager sources, DiagnosticRenderer renderer,
            Diagnostic diagnostic) {
        Span span = diagnostic.span();
        // A diagnostic whose span lies in no source gets an empty path and 1:1, so it matches no
        // editor file.
        String path = "";
        LineColumn at = new LineColumn(1, 1);
        if (sources.contains(span)) {
            SourceFile file = sources.fileOf(span);
            path = file.path();
            at = file.lineMap().positionOf(span.start());
        }
        String id = diagnostic.code().id();
        // The message alone: rendered without a place or notes, less its severity and id.
        String bare = renderer.render(new Diagnostic(diagnostic.code(), diagnostic.severity(), Span.NONE,
                diagnostic.arguments(), List.of()));
        // Keeps what follows the first ": ", dropping the severity and id prefix.
        String message = bare.substring(bare.indexOf(": ") + 2);
        if (message.endsWith(" [" + id + "]")) {
            // Strips a trailing " [id]": with id E1, "x [E1]" loses 3 + 2 = 5 characters and
            // becomes "x".
            message = message.substring(0, message.length() - id.length() - 3);
        }
        // The full rendering goes beside the bare message.
        return new ProgramCompilation.Entry(path, at.line(), at.column(), span.length(), diagnostic.isError(), id,
                message, renderer.render(diagnostic));
    }

    /** The locale of a game language code such as {@code en_us}; English for one it cannot read. */
    public static TelretraLocale localeOf(String languageCode) {
        try {
            // Lowercased so "EN_US" reads like en_us. A code the locale rejects falls back to
            // English.
            return new TelretraLocale(languageCode.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return TelretraLocale.EN_US;
        }
    }

    /** The compiler's own catalogues for the language. */
    public static Messages messages(TelretraLocale locale) {
        return MESSAGES.computeIfAbsent(locale, Messages::builtin);
    }

    /** The same rule as {@link ProgramCompilation#isValidPath}. */
    public static boolean isValidPath(String path) {
        return ProgramCompilation.isValidPath(path);
    }
}
