/*
 * Checks the English text DiagnosticRenderer builds. Each diagnostic gives file, line and column,
 * the message filled from its arguments and the code tag. The source line and a caret underline
 * follow, and each note is rendered the same way.
 */
package telretra.lang.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

class DiagnosticRendererTest {

    private final SourceManager sources = new SourceManager();
    private final DiagnosticRenderer renderer =
            new DiagnosticRenderer(sources, Messages.builtin(TelretraLocale.EN_US));

    @Test
    void rendersPositionMessageAndCaret() {
        var main = sources.add("main.c", "int main(void) {\n\tint x[2.5];\n}\n");
        var diagnostic = Diagnostic.of(DiagnosticCode.TYPE_MISMATCH, new Span(main.id(), 24, 27),
                "expected", Phrase.INTEGER, "actual", "double")
                .withNote(DiagnosticNote.of("previous_default", new Span(main.id(), 0, 3)));
        assertEquals("""
                main.c:2:8: error: expected an integer, found double [E3003]
                \tint x[2.5];
                \t      ^~~
                main.c:1:1: note: the first default label was here
                int main(void) {
                ^~~""", renderer.render(diagnostic));
    }

    @Test
    void rendersWithoutPlaceAndWithPhrasesRestoredAsIds() {
        // The expected phrase arrives as its id string, as in a restored diagnostic, and still
        // renders as its text with the type argument. Span.NONE leaves no place or source.
        var restored = new Diagnostic(DiagnosticCode.TYPE_MISMATCH, Severity.ERROR, Span.NONE,
                Map.of("expected", Phrase.VALUE_OF_TYPE.id(), "actual", "300", "type", "char"),
                List.of());
        // File id 7 was never added to this SourceManager, and the warning renders without a
        // place.
        var warning = Diagnostic.of(DiagnosticCode.UNUSED_VARIABLE, new Span(7, 0, 1), "name", "x");
        assertEquals("""
                error: expected a value of type 'char', found 300 [E3003]
                warning: variable 'x' is never used [W3001]""",
                renderer.renderAll(List.of(restored, warning)));
    }

    @Test
    void absentArgumentsTakeTheirOtherBranch() {
        var main = sources.add("main.c", "x");
        // A one-character span is underlined by a single caret.
        assertEquals("""
                main.c:1:1: error: conflicting declaration of 'x' [E3002]
                x
                ^""", renderer.render(Diagnostic.of(DiagnosticCode.CONFLICTING_DECLARATION,
                new Span(main.id(), 0, 1), "name", "x")));
    }
}
