/*
 * Turns one C unit into IR and checks the printed IR and its key structure. analyze, which other
 * tests also use, preprocesses a unit with only the bundled headers reachable, parses it and runs
 * semantic analysis, sending every report to the given sink. The test then lowers the model,
 * verifies the IR and searches the printed text for expected lines.
 */
package telretra.lang.lower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.ir.IrFunction;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrModule;
import telretra.lang.ir.IrPrinter;
import telretra.lang.ir.IrTerminator;
import telretra.lang.ir.IrVerifier;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.parse.Parser;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.sema.SemanticModel;
import telretra.lang.source.SourceManager;

public class ModuleLoweringTest {

    /** Preprocesses, parses and analyses one unit with the bundled headers. */
    public static SemanticModel analyze(SourceManager sources, String path, String text, DiagnosticSink sink) {
        var main = sources.add(path, text);
        // An empty workspace resolver means only bundled headers such as stdio.h can be included.
        var preprocessor = new Preprocessor(sources, StandardHeaders.withWorkspace(sources, IncludeResolver.empty()),
                PreprocessorOptions.defaults(), sink);
        return SemanticModel.analyze(new Parser(Parsers.tokenize(main, preprocessor, sink), sink)
                .parseTranslationUnit(), sink);
    }

    @Test
    void lowersAUnitToVerifiedIr() {
        var sources = new SourceManager();
        List<Diagnostic> diagnostics = new ArrayList<>();
        var model = analyze(sources, "main.c", """
                #include <stdio.h>
                struct point { int x; long y; };
                static int table[4] = {1, 2, 3, 4};
                const char *greeting = "hi";
                struct point origin = {.y = 7};
                int (*writer)(const char *) = puts;
                static struct point shift(struct point p, int by) { p.x += by; p.y -= by; return p; }
                int sum(const int *values, int count) {
                    int total = 0;
                    for (int i = 0; i < count; i++) { total += values[i]; }
                    return total;
                }
                int main(void) {
                    struct point q = shift(origin, 3);
                    unsigned char c = 250;
                    c += 10;
                    switch (q.x) { case 3: puts(greeting); break; default: return 1; }
                    while (c) { c--; }
                    printf("%d\\n", q.x);
                    return sum(table, 4) + (int) q.y + c;
                }
                """, diagnostics::add);
        // The map gives each syscall's cost by name, which the printed lines show as cost 4 and
        // cost 8.
        IrModule module = ModuleLowering.lower(model, List.of("main.c"),
                new LoweringOptions(Map.of("puts", 4, "printf", 8)), diagnostics::add);
        assertEquals(List.of(), diagnostics);
        assertEquals(List.of(), IrVerifier.verify(module));

        String printed = IrPrinter.print(module, sources);
        // printf has three arguments because a variadic call passes the format plus the slot count
        // and the slot address. The data line is table's four ints as little-endian 4-byte words,
        // and the relocation resolves to string constant 0 at offset 0.
        for (String expected : List.of("syscall 0 puts \"int puts(const char *)\" args 1 cost 4",
                "syscall 1 printf \"int printf(const char *, ...)\" args 3 cost 8", "reloc @0 -> string 0 + 0",
                "data 01000000020000000300000004000000", "switch r", "memcpy r0,")) {
            assertTrue(printed.contains(expected), expected + " in\n" + printed);
        }
        // The initializer's function address is a trampoline forwarding to the syscall.
        IrFunction trampoline = module.function(module.globals().get(3).relocations().getFirst().index());
        // Globals keep declaration order, so index 3 is writer. Its relocation names a function
        // index, and that function is the trampoline made so puts can be taken by address.
        assertEquals("__telretra_trampoline.puts", trampoline.name());
        assertInstanceOf(IrInstruction.Syscall.class, trampoline.blocks().getFirst().instructions().getFirst());
        // The entry's first block ends with the call to main and returns its value.
        var entry = module.function(module.entryFunction()).blocks().getFirst();
        assertEquals(module.function(2).name(), "main");
        // The entry's first block ends by calling main, function 2, and then returns.
        assertEquals(2, ((IrInstruction.Call) entry.instructions().getLast()).function());
        assertInstanceOf(IrTerminator.Return.class, entry.terminator());
    }
}
