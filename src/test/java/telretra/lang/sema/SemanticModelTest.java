/*
 * Checks semantic analysis of C source end to end: each test runs a program through the
 * preprocessor with the standard headers, then the tokenizer and parser, into
 * SemanticModel.analyze. All three stages report into one shared diagnostics list. Assertions then
 * compare the rendered diagnostic lines, lines of the semantic dump, or symbols looked up in the
 * file scope. The helpers need analyze to have run first, because it sets the file that facts and
 * the dump read.
 */
package telretra.lang.sema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.parse.Parser;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.types.ArrayType;
import telretra.lang.types.FloatingType;
import telretra.lang.types.IntegerType;

class SemanticModelTest {
    private final SourceManager sources = new SourceManager();
    /**
     * Diagnostics pile up across every analyze call in one test, so a test that analyzes again
     * must clear this list before reading reported() if it wants only the new messages.
     */
    private final List<Diagnostic> diagnostics = new ArrayList<>();
    /**
     * Replaced by each analyze call, so facts and the dump always read the most recently added
     * source.
     */
    private SourceFile file;

    private SemanticModel analyze(String text) {
        // The standard headers share this SourceManager, so positions in headers and in main.c
        // render through the same manager.
        var preprocessor = new Preprocessor(sources, new StandardHeaders(sources), PreprocessorOptions.defaults(),
                diagnostics::add);
        // The name main.c is what reported() filters on, so diagnostics raised inside included
        // headers are not part of its result.
        file = sources.add("main.c", text);
        var unit = new Parser(Parsers.tokenize(file, preprocessor, diagnostics::add), diagnostics::add)
                .parseTranslationUnit();
        // Parser and analysis report through the same sink as the preprocessor, so reported()
        // shows errors from all stages in one list.
        return SemanticModel.analyze(unit, diagnostics::add);
    }

    /** The first line of each rendered diagnostic, notes left out. */
    private List<String> reported() {
        // Renders with the built-in US English messages, so the expected strings must match that
        // wording exactly, code in brackets included.
        return new DiagnosticRenderer(sources, Messages.builtin(TelretraLocale.EN_US)).renderAll(diagnostics).lines()
                .filter(line -> line.startsWith("main.c:") && !line.contains(": note: ")).toList();
    }

    /** The dump lines of the expressions quoting {@code excerpt}, each from its type on. */
    private List<String> facts(SemanticModel model, String excerpt) {
        // For a dump line such as one quoting "3 + 4" that ends with ": int rvalue = 7 #12", this
        // keeps the text after the first " : " and drops the trailing node number, giving "int
        // rvalue = 7".
        return SemanticDump.print(model, file).lines().filter(line -> line.contains(" \"" + excerpt + "\" @"))
                .map(line -> line.substring(line.indexOf(" : ") + 3).replaceAll(" #\\d+$", "")).toList();
    }

    private static Symbol global(SemanticModel model, String name) {
        // Searches only the file scope and fails the test if the name is absent there.
        return model.fileScope().lookupLocal(name).orElseThrow();
    }

    @Test
    void dumpsTheTypesAndValuesOfAProgram() {
        var model = analyze("""
                #include <stddef.h>
                struct point { char tag; int x; double y; };
                typedef struct point point_t;
                enum color { RED, GREEN = 5, BLUE };
                static int counter = 3 + 4;
                int table[] = { 1, 2, 3 };
                int *second = &table[1];
                const char *greeting = "hi";
                size_t size = sizeof(point_t);

                int sum(int n, const int *values) {
                    int total = 0;
                    for (int i = 0; i < n; i++)
                        total += values[i];
                    return total;
                }

                int main(void) {
                    point_t p = { 'a', 1, 2.5 };
                    int *q = table + 2;
                    ptrdiff_t d = q - table;
                    switch (p.x) {
                    case RED: break;
                    case BLUE: p.y = d; break;
                    default: break;
                    }
                    return sum(3, table) + counter;
                }
                """);
        // The program must be free of errors, stddef.h included, before the dump is checked.
        assertEquals(List.of(), reported());
        String dump = SemanticDump.print(model, file);
        // These are substring checks. char tag sits at offset 0, int x at 4 and double y at 8, so
        // the struct is 16 bytes with alignment 8. &table[1] is &table+4 because an int is 4
        // bytes. The case values are RED = 0 and BLUE = GREEN + 1 = 6.
        for (String expected : List.of("struct point (#0) size=16 align=8", "enum color (#1) underlying=unsigned int",
                "variable counter: int [static, internal, definition]", "variable table: int [3] [static, external",
                "second: int * init{size=8 zero; @0 int * = &table+4}",
                "greeting: const char * init{size=8 zero; @0 const char * = &string#0}",
                "size: unsigned long init{size=8 zero; @0 unsigned long = 16}",
                "p: struct point init{size=16 zero; @0 char = 97; @4 int = 1; @8 double = 2.5}",
                "total: int init{size=4; @0 int = 0}", "SwitchStatement on int cases=[0, 6] default")) {
            assertTrue(dump.contains(expected), expected);
        }
        assertEquals(List.of("int rvalue = 7"), facts(model, "3 + 4"));
        // Pointer arithmetic scales by the element size: 2 ints are 8 bytes past table.
        assertEquals(List.of("int * rvalue = &table+8"), facts(model, "table + 2"));
        // The difference of two pointers is typed long, the type behind ptrdiff_t here.
        assertEquals(List.of("long rvalue"), facts(model, "q - table"));
        // The subscript yields a const int lvalue, which is read as plain int.
        assertEquals(List.of("const int lvalue -> int"), facts(model, "values[i]"));
        assertEquals(List.of("double rvalue"), facts(model, "p.y = d"));
        // The character literal has type int with value 97 and is converted to char for the first
        // member.
        assertEquals(List.of("int rvalue -> char = 97"), facts(model, "'a'"));
    }

    @Test
    void typeErrorsAreReportedWhereTheyAre() {
        var model = analyze("""
                struct S { int count; };
                int n = 3;
                int sizes[n];
                int f(int a, int b);
                void g(void) {
                    struct S s;
                    const int limit = 2;
                    int *p = &n;
                    s = p;
                    f(1);
                    s.cuont = totl;
                    limit = 1;
                    p = 1.5 + &n;
                    switch (n) { case 1: case 1: break; }
                }
                void h(void) { break; }
                int k(int v) { if (v) return 1; }
                double f(int, int);
                """);
        // Columns are 1-based. For example, in "int sizes[n];" the n is column 11. The
        // missing-return warning at 17:33 points at the closing brace of k.
        assertEquals(List.of(
                "main.c:3:11: error: not a constant expression [E3007]",
                "main.c:9:9: error: assignment: expected a value of type 'struct S', found int * [E3003]",
                "main.c:10:5: error: 'f' takes 2 arguments, but 1 was given [E3022]",
                "main.c:11:7: error: 'struct S' has no member named 'cuont' [E3012]",
                "main.c:11:15: error: 'totl' is not declared [E3021]",
                "main.c:12:5: error: '=': expected a modifiable lvalue, found const int [E3003]",
                "main.c:13:9: error: '+': expected operands of matching types, found double and int * [E3003]",
                "main.c:14:26: error: duplicate case label 1 [E3015]",
                "main.c:16:16: error: 'break' outside a loop or switch [E3013]",
                "main.c:17:33: warning: 'k' can reach its end without returning a value [W3003]",
                "main.c:18:8: error: conflicting declaration of 'f': 'double (int, int)' here, 'int (int, int)' before "
                        + "[E3002]"), reported());
        // The unknown-member error carries a note whose arguments include count, the struct's real
        // member.
        assertTrue(diagnostics.stream().anyMatch(d -> d.code() == DiagnosticCode.NO_SUCH_MEMBER
                && d.notes().getFirst().arguments().containsValue("count")));
        // Every expression is typed even where recovery took over.
        SemanticDump.print(model);
        // a designator reaching into an anonymous member after a zero-width bit-field
        diagnostics.clear();
        // Only the zero-width bit-field at column 23 is reported; the designator .b into the
        // anonymous struct raises nothing more.
        analyze("struct T { int a; int : 0; int c; struct { int b; }; } t = { .b = 7 };\n");
        assertEquals(List.of("main.c:1:23: error: not supported here: a bit-field [E3020]"), reported());
    }

    @Test
    void constantExpressionsFoldAsCSays() {
        // Each static_assert must hold. For example, struct P is char at 0, double at 8 and tail
        // at 16, which is 28 bytes padded to 32. The division by zero in (0 && 1 / 0) is never
        // evaluated, and -1 < 0u is 0 because -1 converts to the largest unsigned int.
        analyze("""
                #include <stddef.h>
                struct P { char c; double d; int tail[3]; };
                static_assert(sizeof(struct P) == 32 && offsetof(struct P, tail) == 16);
                static_assert(0u - 1u == 4294967295u && (unsigned char)-1 == 255);
                static_assert(-7 / 2 == -3 && -7 % 2 == -1 && (int)2.9 == 2);
                static_assert((1 ? 2 : 3) == 2 && (0 || 5) == 1 && (0 && 1 / 0) == 0);
                static_assert('a' == 97 && sizeof 'a' == 4 && sizeof "ab" == 3);
                static_assert(1ull << 63 == 9223372036854775808ull && (-1 < 0u) == 0);
                static_assert(_Generic(1 + 1.0f, float: 1, default: 0) && alignof(double) == 8);
                enum E { A = -1, B };
                static_assert(sizeof(enum E) == 4 && B == 0 && 0x7fffffff + 0 == 2147483647);
                int late = 1 / 0;
                int wrapped = 2147483647 + 1;
                enum U { UA = 0xFFFFFFFFFFFFFFFF, UB = UA > 0 };
                static_assert(UA > 0 && sizeof UA == 8 && UB == 1);
                """);
        // Only the two initializers outside static_assert fail: 1 / 0 is not constant, and
        // 2147483647 + 1 overflows int. Each error points at the start of its expression.
        assertEquals(List.of(
                "main.c:12:12: error: not a constant expression [E3007]",
                "main.c:13:15: error: constant expression overflows 'int': 2147483648 does not fit [E3008]"),
                reported());
    }

    @Test
    void declarationsOfOneEntityShareItsSymbol() {
        var model = analyze("""
                extern int shared[];
                int shared[4];
                static int hidden;
                int tentative[];
                typedef unsigned long size;
                typedef unsigned long size;
                int twice(int);
                int twice(int value) { extern int shared[]; return value * 2 + shared[hidden]; }
                auto inferred = 1.5f;
                constexpr int LIMIT = 4;
                int buffer[LIMIT];
                """);
        assertEquals(List.of(), reported());
        // The extern declaration with unknown size and the later definition merge into one symbol
        // that takes the completed int[4] type.
        var shared = (VariableSymbol) global(model, "shared");
        assertEquals(ArrayType.of(IntegerType.INT, 4), shared.type());
        assertTrue(shared.isDefinition() && shared.linkage() == Linkage.EXTERNAL);
        // Index 7 is the definition of twice, after two shared, hidden, tentative, two typedefs
        // and the prototype.
        var definition = (FunctionDefinition) model.translationUnit().declarations().get(7);
        List<AstNode> uses = new ArrayList<>();
        collect(definition, uses);
        // The last collected use is shared[hidden] in the body, and it resolves to the file-scope
        // symbol even though a block-scope extern declaration comes before it.
        assertSame(shared, model.symbolOf(uses.getLast()).orElseThrow());
        assertEquals(Linkage.INTERNAL, ((VariableSymbol) global(model, "hidden")).linkage());
        // A tentative definition with no size becomes a one-element array at the end of the unit.
        assertEquals(ArrayType.of(IntegerType.INT, 1), global(model, "tentative").type());
        var functions = StreamSupport.stream(model.functionDeclarations().spliterator(), false).toList();
        // The prototype and the definition of twice give one entry, and the parameter name comes
        // from the definition.
        assertEquals(1, functions.size());
        assertTrue(functions.getFirst().isDefined());
        assertEquals("value", functions.getFirst().type().parameters().getFirst().name());
        assertEquals(FloatingType.FLOAT, global(model, "inferred").type());
        // The constexpr value 4 is available as a constant and sizes buffer below.
        assertEquals(4L, ((VariableSymbol) global(model, "LIMIT")).constantValue().map(c -> ((IntegerValue) c)
                .longValue()).orElseThrow());
        assertEquals(ArrayType.of(IntegerType.INT, 4), global(model, "buffer").type());
    }

    /**
     * Visits a node before its children and collects every identifier expression named shared.
     */
    private static void collect(AstNode node, List<AstNode> into) {
        if (node instanceof IdentifierExpression identifier && identifier.name().equals("shared")) {
            into.add(node);
        }
        node.children().forEach(child -> collect(child, into));
    }

    @Test
    void valuesAreConvertedWhereTheyAreUsed() {
        var model = analyze("""
                int printf(const char *, ...);
                void take(long value, double ratio);
                int main(void) {
                    char c = 'x';
                    float f = 1.5f;
                    unsigned u = 3;
                    int *p = 0;
                    take(c, u);
                    printf("%c %f", c, f);
                    u <<= c;
                    p += c;
                    return p == 0 && c < u ? *p : -c;
                }
                """);
        assertEquals(List.of(), reported());
        // The six uses of c in dump order: passed as long; promoted to int as a variadic argument;
        // promoted to int as a shift count and as a pointer offset; converted to unsigned int for
        // the comparison with u; promoted to int under unary minus.
        assertEquals(List.of("char lvalue -> long", "char lvalue -> int", "char lvalue -> int",
                "char lvalue -> int", "char lvalue -> unsigned int", "char lvalue -> int"),
                facts(model, "c"));
        // u becomes double only as the ratio argument; as the shifted operand and in c < u it
        // already has the needed type.
        assertEquals(List.of("unsigned int lvalue -> double", "unsigned int lvalue", "unsigned int lvalue"),
                facts(model, "u"));
        assertEquals(List.of("float lvalue -> double"), facts(model, "f"));
        // Both literal zeros, in the initializer of p and in p == 0, convert to int * as null
        // pointer constants.
        assertEquals(List.of("int rvalue -> int * = 0", "int rvalue -> int * = 0"), facts(model, "0"));
        assertEquals(List.of("int rvalue"), facts(model, "-c"));
        // a null pointer constant compares with a function pointer too
        analyze("int f(void);\nint g(void) { return f != (void *)0; }\n");
        assertEquals(List.of(), reported());
    }
}
