package telretra.lang.edit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.parse.Parser;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.InMemoryIncludeResolver;
import telretra.lang.preprocess.IncludeDirective;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.preprocess.MacroTable;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.sema.SemanticModel;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

/**
 * One workspace file analysed as its own translation unit: preprocessed with the bundled headers and the other
 * workspace files as includes, parsed and analysed with recovery. Building one never throws: a front end failure
 * leaves an empty unit.
 */
final class FileAnalysis {

    final String path;
    final SourceManager sources;
    final SourceFile main;
    final TranslationUnit unit;
    final SemanticModel model;
    /** The macros defined at the end of the file. */
    final MacroTable macros;
    final List<IncludeDirective> includes;
    /** The main file's preprocessing tokens in source order, line breaks left out. */
    final List<Token> rawTokens;
    final Comments comments;
    /** Whether the file analysed without an error. */
    final boolean clean;
    /** The texts of the workspace files this analysis read, the main file's and its includes', by path. */
    private final Map<String, String> read;
    /** The workspace's paths when it was made: a new file may resolve an include that failed. */
    private final Set<String> paths;

    private FileAnalysis(String path, Map<String, String> files, PreprocessorOptions options) {
        this.path = path;
        // Any file added or removed makes the analysis stale, even one no include named.
        paths = Set.copyOf(files.keySet());
        sources = new SourceManager();
        // path must be a key of files.
        main = sources.add(path, files.get(path));
        // The main file is left out of its own includable headers.
        Map<String, String> others = new TreeMap<>(files);
        others.remove(path);
        IncludeResolver headers = StandardHeaders.withWorkspace(sources,
            InMemoryIncludeResolver.ofHeaders(sources, others, List.of()));
        // An array, so the lambda below can set it.
        boolean[] errors = { false };
        // Only errors mark the analysis unclean; other diagnostics leave clean set.
        DiagnosticSink sink = diagnostic -> errors[0] |= diagnostic.isError();
        Preprocessor preprocessor = new Preprocessor(sources, headers, options, sink);
        TranslationUnit parsed;
        SemanticModel analysed;
        try {
            parsed = new Parser(Parsers.tokenize(main, preprocessor, sink), sink).parseTranslationUnit();
            analysed = SemanticModel.analyze(parsed, sink);
        } catch (RuntimeException failed) {
            errors[0] = true;
            parsed = new Parser(List.of(), DiagnosticSink.discarding()).parseTranslationUnit();
            analysed = SemanticModel.analyze(parsed, DiagnosticSink.discarding());
        }
        unit = parsed;
        model = analysed;
        // Taken from the preprocessor even after a failure, keeping whatever it gathered before.
        macros = preprocessor.macroTable();
        includes = List.copyOf(preprocessor.includes());
        Map<String, String> read = new HashMap<>();
        read.put(path, main.text());
        for (IncludeDirective include : includes) {
            // Only workspace files are recorded; bundled headers and unresolved includes are not.
            // The path snapshot covers a file that later resolves a failed include.
            if (include.resolved() != null && files.containsKey(include.resolved().path())) {
                read.put(include.resolved().path(), include.resolved().text());
            }
        }
        this.read = Map.copyOf(read);
        // The main file is lexed again on its own, so these tokens follow the written text rather
        // than the preprocessed stream.
        rawTokens = new PreprocessingLexer(main, DiagnosticSink.discarding()).all().stream()
            .filter(token -> token.kind() != TokenKind.NEWLINE && !token.isEndOfFile())
            .toList();
        comments = Comments.scan(main.text());
        clean = !errors[0];
    }

    /** Analyses {@code files.get(path)}, which may include the other {@code files}. */
    static FileAnalysis of(String path, Map<String, String> files, PreprocessorOptions options) {
        return new FileAnalysis(path, files, options);
    }

    /** Whether the analysis still holds for the workspace's texts {@code files}. */
    boolean isCurrent(Map<String, String> files) {
        // A read file that has since been removed fails both the path check and the text
        // comparison.
        return paths.equals(files.keySet()) && read.entrySet().stream()
            .allMatch(entry -> entry.getValue().equals(files.get(entry.getKey())));
    }

    boolean isMain(int sourceId) {
        return sourceId == main.id();
    }
}
