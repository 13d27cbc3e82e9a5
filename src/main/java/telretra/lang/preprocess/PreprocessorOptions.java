package telretra.lang.preprocess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

/// What the preprocessor starts with: the predefined object-like macros, by name and
/// replacement text. `__FILE__` and `__LINE__` are always predefined.
public record PreprocessorOptions(Map<String, String> predefined) {

    /// The names whose value the preprocessor computes at each use.
    static final List<String> DYNAMIC = List.of("__FILE__", "__LINE__");

    public PreprocessorOptions {
        // Copying keeps the caller's order for builtins(). Later changes to the caller's map do
        // not show here. A null map throws.
        predefined = Collections.unmodifiableMap(new LinkedHashMap<>(predefined));
    }

    /// Standard C23, as the compiler implements it.
    public static PreprocessorOptions defaults() {
        Map<String, String> predefined = new LinkedHashMap<>();
        predefined.put("__STDC__", "1");
        predefined.put("__STDC_VERSION__", "202311L");
        predefined.put("__STDC_UTF_16__", "1");
        predefined.put("__STDC_UTF_32__", "1");
        return new PreprocessorOptions(predefined);
    }

    /// The builtin macros these options define.
    public List<MacroDefinition> builtins() {
        List<MacroDefinition> builtins = new ArrayList<>();
        // The dynamic names get an empty replacement list, since their value is computed at each
        // use. They are listed before the predefined ones.
        for (String name : DYNAMIC) {
            builtins.add(new MacroDefinition(name, false, List.of(), false, List.of(), true, Span.NONE));
        }
        predefined.forEach((name, value) -> builtins.add(new MacroDefinition(name, false, List.of(), false,
                lex(value), true, Span.NONE)));
        return builtins;
    }

    /// The tokens of a text that stands in no source, at {@link Span#NONE}.
    static List<Token> lex(String text) {
        var file = new SourceManager().add("<builtin>", text);
        // Newlines and the end-of-file token are dropped, so only the replacement tokens remain.
        // Their spans would point into this throwaway source, so they are reset to none.
        return new PreprocessingLexer(file, DiagnosticSink.discarding()).all().stream()
                .filter(token -> token.kind() != TokenKind.NEWLINE && !token.isEndOfFile())
                .map(token -> token.withSpan(Span.NONE))
                .toList();
    }
}
