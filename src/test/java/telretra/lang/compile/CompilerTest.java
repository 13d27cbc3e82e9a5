/*
 * Compiles C text with Compiler, checks the diagnostics rendered in English, and runs successful
 * programs on a VirtualMachine loaded with the Libc syscalls. Each compile adds a fresh main.c to
 * the test instance's single SourceManager. The renderer reads positions and source lines from
 * that manager, and it also maps a runtime fault's span back to a line. Compiles use
 * LanguageProfile.everything(), except where a chapter profile checks locked features.
 */
package telretra.lang.compile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.libc.Libc;
import telretra.lang.libc.Stdin;
import telretra.lang.profile.ConstructIds;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.vm.SyscallDescriptor;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmMemory;
import telretra.lang.vm.VmOptions;
import telretra.lang.vm.VmStatus;

class CompilerTest {

    /**
     * Maps syscall name to cost for every Libc descriptor, kept in descriptor order, and is handed
     * to the compiler through its options.
     */
    private static final Map<String, Integer> COSTS = new LinkedHashMap<>();

    static {
        for (SyscallDescriptor descriptor : Libc.descriptors()) {
            COSTS.put(descriptor.name(), descriptor.cost());
        }
    }

    private final SourceManager sources = new SourceManager();
    private final DiagnosticRenderer renderer = new DiagnosticRenderer(sources, Messages.builtin(TelretraLocale.EN_US));

    private CompilationResult compile(String text, LanguageProfile profile) {
        var main = sources.add("main.c", text);
        // The predicate given with the profile matches only the id of the file just added.
        return Compiler.compile(CompilationRequest.of(main, sources, new CompilerOptions(COSTS, false))
                .withProfile(profile, id -> id == main.id()));
    }

    private CompilationResult.Success success(String text) {
        CompilationResult result = compile(text, LanguageProfile.everything());
        if (result instanceof CompilationResult.Success success) {
            return success;
        }
        // A failed compile surfaces as an assertion error that carries every rendered diagnostic.
        throw new AssertionError(renderer.renderAll(result.diagnostics()));
    }

    private VirtualMachine run(String text, String... input) {
        var program = success(text).program();
        // orThrow turns a failed load into an exception that fails the test.
        VirtualMachine vm = VirtualMachine.load(program, Libc.descriptors(),
                VmOptions.forTier(65536, VmMemory.staticBytes(program))).orThrow();
        for (String line : input) {
            // Input is delivered before run, so scanf finds it already waiting.
            Stdin.deliver(vm, line);
        }
        vm.run(1_000_000);
        return vm;
    }

    /** The rendered diagnostics of a compile that must fail. */
    private String failure(String text, LanguageProfile profile) {
        // assertInstanceOf both requires a Failure and casts to it, so its diagnostics can be
        // read.
        return renderer.renderAll(assertInstanceOf(CompilationResult.Failure.class, compile(text, profile))
                .diagnostics());
    }

    @Test
    void programsComputeWhatCGives() {
        String text = """
                #include <stdio.h>
                #include <string.h>
                struct pair { int a; double b; char name[8]; };
                static struct pair make(int a) { struct pair p = {a, a / 2.0, "ab"}; strcat(p.name, "cd"); return p; }
                int fact(int n) { return n <= 1 ? 1 : n * fact(n - 1); }
                int main(void) {
                    int values[5] = {5, 3, 9, 1, 7};
                    int *p = values;
                    long total = 0;
                    for (int i = 0; i < 5; i++) total += *p++;
                    struct pair q = make(7);
                    const char *kind;
                    switch (values[2] % 4) { case 1: kind = "one"; break; case 2: kind = "two"; break; default: kind = "?"; }
                    unsigned u = 0;
                    u--;
                    printf("%ld %d %.1f %s %zu %s %d %u %d\\n", total, fact(10), q.b, q.name, strlen(q.name), kind,
                           strcmp("abc", "abd") < 0, u, -7 / 2);
                    return 3;
                }
                """;
        // Expected output, traced value by value: 5+3+9+1+7 = 25, and fact(10) = 3628800. make(7)
        // stores 7/2.0 = 3.5, and "ab" plus "cd" gives "abcd" of length 4. values[2] = 9 and 9 % 4
        // = 1, which selects "one". strcmp of "abc" and "abd" is negative, so the comparison
        // prints 1. u-- on 0 wraps to 4294967295, and -7/2 truncates to -3.
        VirtualMachine vm = run(text);
        assertEquals(VmStatus.HALTED, vm.status());
        assertEquals("25 3628800 3.5 abcd 4 one 1 4294967295 -3\n", vm.consoleOutput());
        assertEquals(3, vm.exitCode());

        CompilationResult.Success success = success(text);
        // The text block has nineteen lines, counting the printf continuation.
        assertEquals(Map.of("main.c", 19), success.sourceLines());
        // ConstructIds reports the constructs the program used, keyed by LanguageFeature ids.
        assertTrue(ConstructIds.of(success).containsAll(
                List.of(LanguageFeature.SWITCH_STATEMENT.id(), LanguageFeature.INCLUDE_DIRECTIVE.id())));
    }

    @Test
    void scanfReadsDeliveredInput() {
        VirtualMachine vm = run("""
                #include <stdio.h>
                int main(void) {
                    int x, y;
                    scanf("%d %d", &x, &y);
                    printf("%d\\n", x + y);
                }
                """, "20 22");
        assertEquals("42\n", vm.consoleOutput());
    }

    @Test
    void failuresAreReportedAtTheirLine() {
        assertTrue(failure("int main(void) {\n  int x = 1\n  return x;\n}\n", LanguageProfile.everything())
                .startsWith("main.c:2:12: error: expected ';', found 'return' [E2003]"));
        // Column 14 is the opening quote of "a", the operand that is not arithmetic.
        assertTrue(failure("int main(void) {\n  return 1 + \"a\" * 2;\n}\n", LanguageProfile.everything())
                .startsWith("main.c:2:14: error: '*': expected an arithmetic type"));
        // Under ACT1_CH1, stdio.h and puts pass. string.h, the for loop and strlen are each
        // reported with the chapter that unlocks them.
        String locked = failure("""
                #include <stdio.h>
                #include <string.h>
                int main(void) {
                  for (;;) { puts("x"); strlen(""); }
                }
                """, Profiles.ACT1_CH1);
        assertEquals(List.of(
                "main.c:2:10: error: the header <string.h> is not unlocked yet: it unlocks at chapter:act1.ch7 [E3025]",
                "main.c:4:3: error: for statement is not unlocked yet: it unlocks at chapter:act1.ch4 [E3025]",
                "main.c:4:25: error: the function 'strlen' is not unlocked yet: it unlocks at chapter:act1.ch7 [E3025]"),
                locked.lines().filter(line -> line.startsWith("main.c")).toList());
        // Linking: an undefined function and object, and a program without main.
        assertEquals(List.of("main.c:2:12: error: object 'gone' is used but never defined [E5002]",
                        "main.c:1:5: error: function 'foo' is used but never defined [E5002]"),
                failure("int foo(void);\nextern int gone;\nint main(void) {\n  return foo() + gone;\n}\n",
                        LanguageProfile.everything()).lines().filter(line -> line.startsWith("main.c")).toList());
        // With no place to point at, the diagnostic renders as a single line with no file,
        // position or source.
        assertEquals("error: the program has no 'main' function [E5001]",
                failure("int helper(void) { return 1; }\n", LanguageProfile.everything()));
    }

    @Test
    void divisionByZeroFaultsAtItsLine() {
        VirtualMachine vm = run("int main(void) {\n  int zero = 0;\n  int x = 5;\n  return x / zero;\n}\n");
        assertEquals(VmStatus.FAULTED, vm.status());
        Span span = vm.fault().span();
        assertEquals(4, sources.fileOf(span).lineMap().lineOf(span.start()));
    }
}
