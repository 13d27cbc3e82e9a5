/*
 * Tests the preprocessor by running source text and in-memory headers through a fresh Preprocessor
 * built by run. Each test then checks the space-joined token texts, the diagnostics rendered as
 * code@line by reported, and the records the preprocessor keeps of includes, directives and macro
 * invocations. run reassigns main and preprocessor, so assertions that read them must follow the
 * run they refer to. The diagnostics list is never cleared, so each test relies on JUnit creating
 * a new instance per test method.
 */
package telretra.lang.preprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import telretra.lang.diag.Diagnostic;
import telretra.lang.lex.Token;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

class PreprocessorTest {

    private final SourceManager sources = new SourceManager();
    /**
     * Receives every diagnostic through the sink passed in run; reported reads it, so it holds
     * everything emitted since this test instance was created.
     */
    private final List<Diagnostic> diagnostics = new ArrayList<>();
    private SourceFile main;
    private Preprocessor preprocessor;

    /**
     * Registers the text as main.c and resolves includes only from the headers map. It keeps main
     * and the preprocessor in fields so later assertions can read spans, includes, directives and
     * invocations.
     */
    private List<Token> run(String text, Map<String, String> headers) {
        main = sources.add("main.c", text);
        preprocessor = new Preprocessor(sources, InMemoryIncludeResolver.ofHeaders(sources, headers, List.of()),
                PreprocessorOptions.defaults(), diagnostics::add);
        return preprocessor.preprocess(main);
    }

    private String expand(String text, Map<String, String> headers) {
        // Joining token texts with single spaces and stripping makes the expected strings
        // independent of the source's own spacing and line breaks.
        return run(text, headers).stream().map(Token::text).collect(Collectors.joining(" ")).strip();
    }

    private String reported() {
        return diagnostics.stream().map(d -> d.code().id() + "@" + (d.span().isNone() ? 0
                : sources.fileOf(d.span()).lineMap().lineOf(d.span().start()))).collect(Collectors.joining(" "));
    }

    @Test
    void expandsIncludesMacrosAndConditionals() {
        var text = """
                #include "util.h"
                #include "util.h"
                #define STR(x) #x
                #define CAT(a, b) a ## b
                #define LOG(fmt, ...) printf(fmt __VA_OPT__(,) __VA_ARGS__)
                #if defined(UTIL) && UTIL > 1
                #  ifdef NOPE
                int wrong;
                #  elif __has_include(<missing.h>)
                int wrong;
                #  else
                int CAT(x, 1) = TWICE(3);
                #  endif
                #else
                int wrong;
                #endif
                const char *s = STR( a  + "b\\n" );
                LOG("hi"); LOG("%d", 1,
                  2);
                int line = __LINE__;
                """;
        var tokens = run(text, Map.of("util.h", "#pragma once\n#define UTIL 2\n#define TWICE(v) ((v) * 2)\n"));
        assertEquals("int x1 = ( ( 3 ) * 2 ) ; const char * s = \"a + \\\"b\\\\n\\\"\" ; "
                        + "printf ( \"hi\" ) ; printf ( \"%d\" , 1 , 2 ) ; int line = 20 ;",
                tokens.stream().map(Token::text).collect(Collectors.joining(" ")).strip());
        assertEquals("", reported());
        assertEquals(List.of("util.h", "util.h"), preprocessor.includes().stream().map(i -> i.resolved().path()).toList());
        // The span of the first include starts one character before the header name, at its
        // opening quote.
        assertEquals(text.indexOf("util.h") - 1, preprocessor.includes().getFirst().span().start());
        assertEquals("pragma define define define define define if ifdef elif else endif else endif",
                preprocessor.directives().stream().map(DirectiveUse::name).collect(Collectors.joining(" ")));
        // Every token an invocation gives lies inside it; argument tokens keep their own place.
        var twice = preprocessor.invocations().stream().filter(i -> i.macro().name().equals("TWICE")).findFirst()
                .orElseThrow().invocation();
        assertEquals("TWICE(3)", main.textOf(twice));
        // Keeps only tokens whose span, in main.c, lies within the TWICE(3) invocation.
        var inside = tokens.stream().filter(t -> t.span().sourceId() == main.id()
                && t.span().start() >= twice.start() && t.span().end() <= twice.end()).toList();
        assertEquals("( ( 3 ) * 2 )", inside.stream().map(Token::text).collect(Collectors.joining(" ")));
        // Index 2 is the argument 3, which keeps the span of its own text, while the macro body's
        // tokens carry the whole invocation span, as the next line checks for the first
        // parenthesis.
        assertEquals("3", main.textOf(inside.get(2).span()));
        assertEquals(twice, inside.get(0).span());
    }

    @Test
    void rescanningStopsAtTheMacroBeingExpanded() {
        assertEquals("2 * 9 * g foo a a + - ( 1 ) \"x.c\" 100 1",
                expand("""
                        #define f(a) a*g
                        #define g(a) f(a)
                        #define foo foo a
                        #define CAT(a, b) a ## b
                        #define ID(x) x
                        f(2)(9) foo CAT(a,) CAT(,) CAT(+,-) ID((1))
                        #line 100 "x.c"
                        __FILE__ __LINE__ __STDC__
                        """, Map.of()));
        assertEquals("E1111@6", reported());
    }

    @Test
    void reportsErrorsAtTheirLines() {
        run("""
                #include "nope.h"
                #frobnicate
                #define F(a) a
                F(1, 2) F(
                #error stop here
                #if 1
                #if 1/0
                #elif 1 +
                #endif
                #if 0
                #bogus
                don't
                #endif
                #else
                """, Map.of());
        assertEquals("E1103@1 E1101@2 E1109@4 E1105@5 E1114@7 E1113@8 E1106@6 E1110@4", reported());
    }

    @Test
    void embedsBytesOnItsLineAndRunsPragmaOperators() {
        // limit(2) keeps the first two bytes, A and B, as 65 and 66, and suffix appends , 0.
        // _Pragma("once") yields no tokens.
        var tokens = run("int a[] = {\n#embed \"data.bin\" limit(2) suffix(, 0)\n};\n_Pragma(\"once\") int b;\n",
                Map.of("data.bin", "AB C"));
        assertEquals("int a [ ] = { 65 , 66 , 0 } ; int b ;",
                tokens.stream().map(Token::text).collect(Collectors.joining(" ")).strip());
        // Token 6 is the first embedded byte, and its span covers the whole #embed line.
        assertEquals("#embed \"data.bin\" limit(2) suffix(, 0)", main.textOf(tokens.get(6).span()));
        assertEquals("embed pragma", preprocessor.directives().stream().map(DirectiveUse::name)
                .collect(Collectors.joining(" ")));
        assertTrue(main.textOf(preprocessor.directives().get(1).span()).equals("_Pragma(\"once\")"));
    }
}
