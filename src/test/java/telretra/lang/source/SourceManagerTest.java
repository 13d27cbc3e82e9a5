/*
 * Checks that a span resolves to its file and text, that a file's line map turns offsets into
 * 1-based lines and columns, and that spans are validated when built and checked against the files
 * the manager holds.
 */
package telretra.lang.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SourceManagerTest {

    @Test
    void spansMapToLinesAndColumns() {
        var sources = new SourceManager();
        // A file is added first so that main.c's id is not the first one, and fileOf has to pick
        // the file by the span's id.
        sources.add("<telretra>/bot.h", "int x;");
        SourceFile main = sources.add("main.c", "int a;\r\nint b;\nlast");
        var span = new Span(main.id(), 12, 13);
        assertEquals(main, sources.fileOf(span));
        assertEquals("b", main.textOf(span));
        LineMap lines = main.lineMap();
        assertEquals(new LineColumn(1, 1), lines.positionOf(0));
        // the \r\n pair is one break: its \n still ends line 1
        assertEquals(new LineColumn(1, 8), lines.positionOf(7));
        assertEquals(new LineColumn(2, 5), lines.positionOf(span.start()));
        assertEquals(new LineColumn(3, 5), lines.positionOf(main.length()));
        assertEquals(8, lines.lineStart(2));
        assertEquals(main, sources.find("main.c").orElseThrow());
    }

    @Test
    void noneSurvivesTheConstructorAndOthersAreChecked() {
        var none = Span.NONE;
        // Rebuilding a span from NONE's own parts still gives NONE, so the constructor accepts
        // that one combination while the next lines show other spans being rejected.
        assertTrue(new Span(none.sourceId(), none.start(), none.end()).isNone());
        assertFalse(new Span(0, 3, 3).isNone());
        assertThrows(IllegalArgumentException.class, () -> new Span(0, 4, 3));
        assertThrows(IllegalArgumentException.class, () -> new Span(-1, 0, 2));
        var sources = new SourceManager();
        sources.add("main.c", "int");
        assertFalse(sources.contains(Span.NONE));
        // The file holds three characters, so a span ending at 4 runs past its end.
        assertFalse(sources.contains(new Span(0, 2, 4)));
        // Only one file was added, so no file has id 1.
        assertFalse(sources.contains(new Span(1, 0, 0)));
    }
}
