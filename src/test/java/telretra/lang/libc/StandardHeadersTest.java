/*
 * Checks that bundled standard headers win over workspace files of the same name, and that bot.h
 * matches the world's directions. preprocess wraps an in-memory workspace resolver with the
 * bundled headers, runs the preprocessor on main.c and returns it, so a test can read the includes
 * it resolved. All diagnostics go to one list that the test shares.
 */
package telretra.lang.libc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telretra.content.world.Direction;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.preprocess.InMemoryIncludeResolver;
import telretra.lang.preprocess.IncludeDirective;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.profile.Profiles;
import telretra.lang.source.SourceManager;

class StandardHeadersTest {

    private final SourceManager sources = new SourceManager();
    private final List<Diagnostic> diagnostics = new ArrayList<>();

    private Preprocessor preprocess(String text, Map<String, String> workspace) {
        var resolver = StandardHeaders.withWorkspace(sources,
                InMemoryIncludeResolver.ofHeaders(sources, workspace, List.of()));
        var preprocessor = new Preprocessor(sources, resolver, PreprocessorOptions.defaults(), diagnostics::add);
        preprocessor.preprocess(sources.add("main.c", text));
        return preprocessor;
    }

    @Test
    void everyHeaderAProfileGrantsIsBundledAndIncludesCleanly() {
        var names = new ArrayList<>(Profiles.ACT2_CH9.headerUnlocks().keySet());
        // stdarg.h is checked along with the headers the profile grants.
        names.add("stdarg.h");
        var text = new StringBuilder();
        for (String name : names) {
            assertTrue(StandardHeaders.exists(name), name);
            // Twice: the second include must be a no-op.
            text.append("#include <").append(name).append(">\n#include \"").append(name).append("\"\n");
        }
        // util.h exists only in the workspace and nope.h nowhere, so the single expected
        // diagnostic is nope.h's.
        text.append("#include \"util.h\"\n#include <nope.h>\n");
        // Workspace files named like bundled headers are never reached.
        var preprocessor = preprocess(text.toString(), Map.of("util.h", "int util;\n",
                "stdio.h", "#error shadowed\n", "telretra/bot.h", "#error shadowed\n"));

        // The shadowing workspace files hold #error lines, and reaching either would add an error
        // here. Exactly one INCLUDE_NOT_FOUND shows that neither was read, through the angle form
        // or the quoted form.
        assertEquals(List.of(DiagnosticCode.INCLUDE_NOT_FOUND), diagnostics.stream().map(Diagnostic::code).toList());
        for (IncludeDirective include : preprocessor.includes()) {
            String path = include.resolved() == null ? null : include.resolved().path();
            String expected = switch (include.name()) {
                case "util.h" -> "util.h";
                case "nope.h" -> null;
                // Bundled headers resolve to paths under "<telretra>/", a workspace file to its
                // own name, and a missing header to no file.
                default -> "<telretra>/" + include.name();
            };
            assertEquals(expected, path);
        }
        assertFalse(StandardHeaders.exists("nope.h"));
        assertFalse(StandardHeaders.exists("util.h"));
    }

    @Test
    void botDirectionsAreTheWorldsDirections() {
        var text = new StringBuilder("#include <telretra/bot.h>\n");
        for (Direction direction : Direction.values()) {
            // For a direction named N with value 2 this emits #if !defined(N) || N != 2, then an
            // #error and #endif, so a missing or different macro yields a diagnostic.
            text.append("#if !defined(%1$s) || %1$s != %2$d\n#error %1$s\n#endif\n"
                    .formatted(direction.name(), direction.value()));
        }
        preprocess(text.toString(), Map.of());
        assertEquals(List.of(), diagnostics);
    }
}
