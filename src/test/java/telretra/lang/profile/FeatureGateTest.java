/*
 * Tests which language features FeatureGate charges to player code. usages preprocesses main.c
 * through the bundled standard headers and parses it. It then collects usages from the
 * preprocessor's directives and from the syntax tree, both filtered by the same players predicate,
 * and sorts them. Each usage is rendered as its feature name followed by the text its span covers.
 */
package telretra.lang.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.Test;

import telretra.lang.diag.DiagnosticSink;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.parse.Parser;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.source.SourceManager;

class FeatureGateTest {

    private final SourceManager sources = new SourceManager();

    /// Each usage as `FEATURE text`, the text its span covers, in source order.
    private List<String> usages(String text) {
        var file = sources.add("main.c", text);
        // Only bundled headers resolve, since the workspace resolver is empty. Every diagnostic is
        // discarded, so usages are collected even from code that would report errors.
        var preprocessor = new Preprocessor(sources, StandardHeaders.withWorkspace(sources, IncludeResolver.empty()),
                PreprocessorOptions.defaults(), DiagnosticSink.discarding());
        // The preprocessor's directives and invocations are read only after this line, once the
        // file has been tokenized and parsed.
        var unit = new Parser(Parsers.tokenize(file, preprocessor, DiagnosticSink.discarding()),
                DiagnosticSink.discarding()).parseTranslationUnit();
        // Negative source ids and files under the <telretra>/ path are not the player's, so
        // nothing from bundled headers such as assert.h is charged.
        IntPredicate players = id -> id >= 0 && !sources.get(id).path().startsWith("<telretra>/");
        var found = new ArrayList<FeatureUsage>();
        found.addAll(FeatureGate.playerUsages(preprocessor.directives(), preprocessor.invocations(), players));
        found.addAll(FeatureGate.playerUsages(unit, preprocessor.invocations(), players));
        // Orders by start offset and, on a tie, puts the longer span first. For example,
        // FUNCTION_DEFINITION for int main... precedes INT_TYPE int at the same offset. Equal
        // spans keep their insertion order because List.sort is stable.
        found.sort((a, b) -> a.span().start() != b.span().start() ? a.span().start() - b.span().start()
                : b.span().end() - a.span().end());
        var shown = new ArrayList<String>();
        for (var usage : found) {
            // Spans are used as offsets into the test text, which holds because main.c is the only
            // file the predicate accepts here.
            shown.add(usage.feature() + " " + text.substring(usage.span().start(), usage.span().end()));
        }
        return shown;
    }

    /**
     * The #include itself yields no usage, and TWICE's definition is listed first because it
     * starts before anything in main.
     */
    @Test
    void reportsThePlayersConstructsAndNothingABundledMacroAdds() {
        // assert expands to a conditional, a cast and a call of __telretra_trap: none is the
        // player's, but its argument is; the player's own TWICE is charged at its invocation
        assertEquals(List.of(
                "FUNCTION_LIKE_MACRO #define TWICE(x) ((x) * 2)",
                "FUNCTION_DEFINITION int main(void) { int *p = 0; for (int i = 0; i < 3; i++) assert(i >= 0); "
                        + "return TWICE(*p); }",
                "INT_TYPE int", "VOID_TYPE void", "INT_TYPE int",
                "VARIABLE_DECLARATION *p = 0", "POINTER_TYPE *p",
                "FOR_STATEMENT for (int i = 0; i < 3; i++) assert(i >= 0);",
                "INT_TYPE int", "VARIABLE_DECLARATION i = 0", "COMPARISON_OPERATOR i < 3", "INCREMENT_DECREMENT i++",
                "COMPARISON_OPERATOR i >= 0",
                "RETURN_STATEMENT return TWICE(*p);", "ARITHMETIC_OPERATOR TWICE(*p)", "DEREFERENCE_OPERATOR *p"),
                usages("""
                        #include <assert.h>
                        #define TWICE(x) ((x) * 2)
                        int main(void) { int *p = 0; for (int i = 0; i < 3; i++) assert(i >= 0); return TWICE(*p); }
                        """));
    }

    @Test
    void mapsDirectivesDeclarationsAndCompoundForms() {
        // Directive usages interleave with declarations by offset. Only #if and #endif count as
        // conditional compilation. FUNCTION_PROTOTYPE covers the declarator, not the return type.
        // The else clause span starts at the space before else. BINARY_LITERAL and DIGIT_SEPARATOR
        // share one span.
        assertEquals(List.of(
                "OBJECT_LIKE_MACRO #define N 2", "VARIADIC_MACRO #define LOG(...) 0",
                "CONDITIONAL_COMPILATION #if N", "TYPEDEF_DECLARATION typedef", "LONG_LONG_TYPE long long",
                "CONDITIONAL_COMPILATION #endif",
                "LONG_DOUBLE_TYPE long double", "FUNCTION_PROTOTYPE f(int a, int (*g)(void))",
                "PARAMETER int a", "INT_TYPE int", "PARAMETER int (*g)(void)", "INT_TYPE int",
                "FUNCTION_POINTER_TYPE (*g)(void)", "POINTER_TYPE *g", "VOID_TYPE void",
                "UNSIGNED_TYPE unsigned", "VARIABLE_DECLARATION grid[N][N]", "ARRAY_MULTIDIMENSIONAL grid[N][N]",
                "FUNCTION_DEFINITION void h(void) { int x; x <<= 1; if (x) x = -x; else x = 0b1'0; }",
                "VOID_TYPE void", "VOID_TYPE void", "INT_TYPE int", "VARIABLE_DECLARATION x",
                "COMPOUND_ASSIGNMENT x <<= 1", "SHIFT_OPERATOR x <<= 1",
                "IF_STATEMENT if (x) x = -x; else x = 0b1'0;", "ASSIGNMENT x = -x", "ARITHMETIC_OPERATOR -x",
                "ELSE_CLAUSE  else x = 0b1'0;", "ASSIGNMENT x = 0b1'0",
                "BINARY_LITERAL 0b1'0", "DIGIT_SEPARATOR 0b1'0"),
                usages("""
                        #define N 2
                        #define LOG(...) 0
                        #if N
                        typedef long long wide;
                        #endif
                        long double f(int a, int (*g)(void));
                        unsigned grid[N][N];
                        void h(void) { int x; x <<= 1; if (x) x = -x; else x = 0b1'0; }
                        """));
    }
}
