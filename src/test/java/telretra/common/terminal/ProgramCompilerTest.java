/*
 * Checks that compiling a terminal's files gives a report whose entries name the file, line and
 * column of each diagnostic, with a bare message and a rendered form. Markers turn those positions
 * into zero-based ones. It also covers a missing entry file and an unknown locale name.
 */
package telretra.common.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telretra.content.compile.ProgramCompilation;
import telretra.i18n.TelretraLocale;
import telretra.lang.profile.Profiles;

class ProgramCompilerTest {

    @Test
    void aReportPlacesEachDiagnosticInItsFileAndRendersIt() {
        Map<String, String> files = Map.of(
                "main.c", "#include \"util.h\"\nint main(void) {\n  return twice(missing);\n}\n",
                "util.h", "int twice(int x);\n");
        ProgramCompilation.Report report = ProgramCompiler.compile(files, "main.c",
                ProgramCompiler.localeOf("EN_US"), Profiles.SANDBOX);
        assertFalse(report.success());
        ProgramCompilation.Entry entry = report.entries().getFirst();
        assertEquals(new ProgramCompilation.Entry("main.c", 3, 16, 7, true, "E3021", entry.message(),
                entry.rendered()), entry);
        // The message carries neither the code nor an 'error' prefix; the rendered form starts
        // with file:line:column.
        assertTrue(entry.message().contains("missing") && !entry.message().contains("E3021")
                && !entry.message().startsWith("error"), entry.message());
        assertTrue(entry.rendered().startsWith("main.c:3:16: "), entry.rendered());
        assertEquals(new Marker(2, 15, 7, true, "E3021", entry.message()), Markers.of(report, "main.c").getFirst());

        assertTrue(ProgramCompiler.compile(Map.of("main.c", "int main(void) { return 0; }\n"), "main.c",
                TelretraLocale.EN_US, Profiles.SANDBOX).success());
        // Without the entry file main.c the report fails with no entries.
        assertEquals(new ProgramCompilation.Report(false, List.of()),
                ProgramCompiler.compile(Map.of("util.h", ""), "main.c", TelretraLocale.EN_US, Profiles.SANDBOX));
        // An unrecognised locale name falls back to EN_US.
        assertEquals(TelretraLocale.EN_US, ProgramCompiler.localeOf("not a language"));
    }
}
