/*
 * Runs EditingService over a two-file project under a chapter profile. A header defines a macro, a
 * struct and a function, and main.c includes it. Each test writes one line in place of @ in MAIN
 * and marks the cursor with a bar. Marked removes the bar and turns its offset into a zero-based
 * line and column. Completion, hover, signature help and definition are each asked at that
 * position. The service also picks up header changes and falls back to an earlier analysis when
 * the edited text is broken.
 */
package telretra.lang.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;
import telretra.lang.source.LineMap;

class EditingServiceTest {

    private static final String HEADER = """
            #define SQUARE(v) ((v) * (v))
            struct point { int x; int y; };
            int area(struct point p, int scale) { return p.x * p.y * scale; }
            """;

    /** The main file; {@code @} stands for the line a test writes. */
    private static final String MAIN = """
            #include <stdio.h>
            #include "shapes.h"

            int main(void) {
                struct point p = {2, 3};
                int total = area(p, 2);
                @
                return total;
            }
            """;

    /**
     * One test reassigns this field. JUnit's default per-method test instances give every test a
     * fresh ACT1_CH2 service.
     */
    private EditingService service = service(Profiles.ACT1_CH2);

    private static EditingService service(LanguageProfile profile) {
        // main.c starts as MAIN with the @ removed, which leaves that line blank.
        return new EditingService(Map.of("shapes.h", HEADER, "main.c", MAIN.replace("@", "")), profile);
    }

    /** Main's text with {@code line} in place of {@code @}, less the {@code |} in it, and where that was. */
    private record Marked(String text, Position at) {

        static Marked of(String line) {
            String marked = MAIN.replace("@", line);
            // Removing the bar leaves this offset on the character that followed it, which is
            // where the cursor stands.
            int offset = marked.indexOf('|');
            String text = marked.substring(0, offset) + marked.substring(offset + 1);
            LineMap lines = LineMap.of(text);
            int number = lines.lineOf(offset);
            return new Marked(text, new Position(number - 1, offset - lines.lineStart(number)));
        }
    }

    private CompletionList complete(String line) {
        Marked marked = Marked.of(line);
        return service.complete("main.c", marked.text(), marked.at());
    }

    private Optional<Hover> hover(String line) {
        Marked marked = Marked.of(line);
        return service.hover("main.c", marked.text(), marked.at());
    }

    private Optional<SignatureHelp> signature(String line) {
        Marked marked = Marked.of(line);
        return service.signatureHelp("main.c", marked.text(), marked.at());
    }

    @Test
    void memberAccessListsTheHeadersStructMembers() {
        // Members come from struct point in shapes.h. After ->y only y is offered, and an earlier
        // call on the same line does not disturb the lookup.
        assertEquals(List.of("x", "y"), complete("p.|").labels());
        assertEquals(List.of("y"), complete("(&p)->y|").labels());
        assertEquals(List.of("x", "y"), complete("int n = area(p, 1) + p.|").labels());
        // A changed header is read again.
        service.fileChanged("shapes.h", HEADER.replace("int y;", "int y; int z;"));
        assertEquals(List.of("x", "y", "z"), complete("p.|").labels());
    }

    @Test
    void statementStartOffersLocalsProjectAndAllowedLibraryFunctionsAndCountsTheLocked() {
        CompletionList list = complete("|");
        List<String> labels = list.labels();
        // Locals come first, then the project's functions and its macro, ahead of the library
        // entries.
        assertEquals(List.of("p", "total", "area", "main", "SQUARE"), labels.subList(0, 5));
        // printf and bot_move_forward are both offered under ACT1_CH2.
        assertTrue(labels.contains("printf") && labels.contains("bot_move_forward"));
        // strlen needs string.h, and the if snippet a later chapter: both only counted.
        assertFalse(labels.contains("strlen") || labels.contains("if"));
        // Locked entries appear only as a count and one closing summary item.
        assertTrue(list.lockedCount() > 0);
        assertTrue(list.items().getLast().isLockedSummary());

        service = service(Profiles.SANDBOX);
        // Under SANDBOX, snippets are offered at the start of a statement but not after "total =
        // ", and nothing is locked.
        assertTrue(complete("|").items().stream().anyMatch(item -> item.kind() == CompletionKind.SNIPPET));
        assertFalse(complete("total = |").items().stream().anyMatch(item -> item.kind() == CompletionKind.SNIPPET));
        assertEquals(0, complete("|").lockedCount());
    }

    @Test
    void includeOperandsCommentsAndLiteralsHaveTheirOwnCompletions() {
        String text = "#include \"sh\n" + MAIN.replace("@", "");
        // Column 12 is the end of the partial #include "sh. A quoted include offers the project
        // header first, while an angled one offers stdio.h and not shapes.h.
        assertEquals("shapes.h", service.complete("main.c", text, new Position(0, 12)).labels().getFirst());
        List<String> angled = service.complete("main.c", "#include <st\n", new Position(0, 12)).labels();
        assertTrue(angled.contains("stdio.h") && !angled.contains("shapes.h"));
        // Inside a comment or a string literal no completions come back.
        assertTrue(complete("// to|").isEmpty());
        assertTrue(complete("printf(\"to|\");").isEmpty());
    }

    @Test
    void hoverShowsTypesDocumentationAndMacros() {
        Hover.SymbolHover variable = (Hover.SymbolHover) hover("printf(\"%d\", tot|al);").orElseThrow();
        // A local's hover gives its declaration text and no documentation key.
        assertEquals("int total", variable.declaration());
        assertEquals(Optional.empty(), variable.documentation());

        Hover.SymbolHover library = (Hover.SymbolHover) hover("pri|ntf(\"x\");").orElseThrow();
        assertEquals(SymbolKind.LIBRARY_FUNCTION, library.kind());
        assertEquals(Optional.of("doc.libc.printf"), library.documentation());
        assertEquals("stdio.h", library.header());
        // every library function's documentation key has its summary in the catalogue
        for (LibraryFunction function : LibraryIndexes.standard().functions()) {
            assertTrue(Messages.builtin(TelretraLocale.EN_US).format(new MessageKey(function.docKey())).isPresent(),
                    function.docKey());
        }

        Hover.MacroHover macro = (Hover.MacroHover) hover("total = SQU|ARE(2);").orElseThrow();
        // Macro hover gives the full #define line and a location in the header it came from.
        assertEquals("#define SQUARE(v) ((v) * (v))", macro.defineLine());
        assertEquals("shapes.h", macro.definition().path());
    }

    @Test
    void signatureHelpNamesTheCurrentParameter() {
        SignatureHelp help = signature("total = area(p, |").orElseThrow();
        // Parameter start and end are offsets into the label, so the substring is the parameter's
        // own text. After one comma the second parameter is active.
        assertEquals("int area(struct point p, int scale)", help.signature().label());
        SignatureHelp.Parameter active = help.signature().parameters().get(help.activeParameter());
        assertEquals("int scale", help.signature().label().substring(active.start(), active.end()));
        // Commas inside nested parentheses count for the inner call only.
        assertEquals(1, signature("area(area(p, 1), |").orElseThrow().activeParameter());
        // The signature for puts carries its documentation key.
        assertEquals(Optional.of("doc.libc.puts"), signature("puts(|").orElseThrow().signature().documentation());
        // Extra arguments of a variadic function are its ...
        assertEquals(1, signature("printf(\"%d %d\", 1, |").orElseThrow().activeParameter());
        // An unknown function still yields help, marked as missing.
        assertTrue(signature("nowhere(1, |").orElseThrow().isMissing());
        // A plain parenthesised expression is not a call, and a call already closed by ) gives no
        // help either.
        assertEquals(Optional.empty(), signature("total = (total + |"));
        assertEquals(Optional.empty(), signature("area(p, 1); |"));
    }

    @Test
    void definitionJumpsIntoTheHeader() {
        Marked call = Marked.of("total = ar|ea(p, 1);");
        // Position(2, 4) is the name after "int " on the header's third line.
        Location function = service.definition("main.c", call.text(), call.at()).orElseThrow();
        assertEquals("shapes.h", function.path());
        assertEquals(new Position(2, 4), function.range().start());
        Marked member = Marked.of("total = p.|y;");
        // y sits at columns 26 to 27 of "struct point { int x; int y; };" on the header's second
        // line.
        assertEquals(new Location("shapes.h", new Range(new Position(1, 26), new Position(1, 27))),
            service.definition("main.c", member.text(), member.at()).orElseThrow());
    }

    @Test
    void aBrokenFileCompletesFromItsLastCleanAnalysis() {
        // Dropping the closing parenthesis of main(void) breaks the file.
        String broken = Marked.of("tot|").text().replace("main(void)", "main(void");
        Position at = Marked.of("tot|").at();
        EditingService fresh = service(Profiles.ACT1_CH2);
        // A service that has never seen a clean main.c cannot offer total.
        assertFalse(fresh.complete("main.c", broken, at).labels().contains("total"));
        // Completing on the intact text first gives the shared service a clean analysis. The
        // broken text then completes total from that analysis.
        complete("|");
        assertEquals("total", service.complete("main.c", broken, at).labels().getFirst());
    }
}
