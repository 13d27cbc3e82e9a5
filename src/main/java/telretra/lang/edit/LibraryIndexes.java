package telretra.lang.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.parse.Parser;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.SemanticModel;
import telretra.lang.sema.Symbol;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

/** The library index of the bundled headers, built once from their declarations. */
public final class LibraryIndexes {

    private static final String BUNDLED = "<telretra>/";

    private LibraryIndexes() {
        // not constructible
    }

    /** Every function the bundled headers declare for players: the C library's and the bot API's. */
    public static LibraryIndex standard() {
        return Standard.INDEX;
    }

    /** The holder defers analysing the headers to the first use. */
    private static final class Standard {
        /**
         * Initialised when the holder class is first used, so the headers are analysed once, under
         * the JVM's class-initialisation lock.
         */
        static final LibraryIndex INDEX = build();
    }

    private static LibraryIndex build() {
        SourceManager sources = new SourceManager();
        // One unit that includes each bundled header in turn, so all their declarations land in
        // one file scope.
        String text = StandardHeaders.names().stream().map(name -> "#include <" + name + ">\n").collect(Collectors.joining());
        SourceFile unit = sources.add("<library>", text);
        Preprocessor preprocessor = new Preprocessor(sources, new StandardHeaders(sources), PreprocessorOptions.defaults(),
            DiagnosticSink.discarding());
        SemanticModel model = SemanticModel.analyze(
            new Parser(Parsers.tokenize(unit, preprocessor, DiagnosticSink.discarding()), DiagnosticSink.discarding())
                .parseTranslationUnit(), DiagnosticSink.discarding());
        // Bot API names get doc.api keys; every other function gets a doc.libc key.
        Set<String> api = ApiFunctions.ALL.stream().map(ApiFunctionInfo::name).collect(Collectors.toSet());
        List<LibraryFunction> functions = new ArrayList<>();
        for (Symbol symbol : model.fileScope().symbols()) {
            // Names beginning with two underscores are the library's own hooks, not for players.
            if (symbol instanceof FunctionSymbol function && !function.name().startsWith("__")) {
                String name = function.name();
                String header = sources.get(function.span().sourceId()).path().substring(BUNDLED.length());
                String docKey = (api.contains(name) ? "doc.api." : "doc.libc.") + name;
                // The signature is the label Signatures builds from the declared type.
                functions.add(new LibraryFunction(name, Signatures.of(name, function.type(), null).label(), docKey, header));
            }
        }
        return new LibraryIndex(functions);
    }
}
