package telretra.common.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

import telretra.common.config.TelretraConfig;
import telretra.compat.data.Data;
import telretra.compat.data.DataTree;
import telretra.content.compile.ProgramCompilation;

class TerminalRulesTest {

    private static Optional<String> key(Optional<FileOperations.Refusal> refusal) {
        return refusal.map(FileOperations.Refusal::key);
    }

    @Test
    void fileOperationsKeepNamesCountSizeAndTheMainFile() {
        TelretraConfig config = TelretraConfig.DEFAULTS;
        Set<String> files = Set.of("main.c", "a.c", "b.c", "c.c", "d.c", "e.c", "f.c", "util.h");
        assertEquals(Optional.of("ui.telretra.file.invalid_name"), key(FileOperations.refuseWrite(
                Set.of("main.c"), "dir/x.c", 1, config)));
        assertEquals(Optional.of("ui.telretra.file.too_many"), key(FileOperations.refuseWrite(
                files, "g.c", 1, config)));
        assertEquals(Optional.empty(), key(FileOperations.refuseWrite(files, "a.c", 1, config)));
        assertEquals(Optional.of("ui.telretra.file.too_large"), key(FileOperations.refuseWrite(
                files, "a.c", config.maxFileChars() + 1, config)));
        assertEquals(Optional.of("ui.telretra.file.exists"), key(FileOperations.refuseCreate(files, "a.c")));
        assertEquals(Optional.of("ui.telretra.file.missing"), key(FileOperations.refuseRename(files, "z.c", "y.c")));
        assertEquals(Optional.of("ui.telretra.file.exists"), key(FileOperations.refuseRename(files, "a.c", "b.c")));
        assertEquals(Optional.of("ui.telretra.file.main"), key(FileOperations.refuseRename(files, "main.c", "m.c")));
        assertEquals(Optional.of("ui.telretra.file.main"), key(FileOperations.refuseDelete(files, "main.c")));
        assertEquals(Optional.empty(), key(FileOperations.refuseDelete(files, "util.h")));
        assertFalse(ProgramCompilation.isValidPath("main.cpp"));
    }

    @Test
    void aScreenKeepsItsNewestWrappedLinesAndContinuesAnOpenOne() {
        ScreenLines lines = new ScreenLines();
        assertFalse(lines.append(""));
        assertTrue(lines.append("count: "));
        lines.append("3\nx" + "y".repeat(ScreenLines.WIDTH) + "\n");
        assertEquals(List.of("count: 3", "x" + "y".repeat(ScreenLines.WIDTH - 1), "y"), lines.lines());
        for (int i = 0; i < ScreenLines.LINES; i++) {
            lines.append("line " + i + "\r\n");
        }
        assertEquals("line 0", lines.lines().get(0));
        assertEquals(ScreenLines.LINES, lines.lines().size());

        DataTree tree = Data.tree();
        tree.out().putRoot(ScreenLines.MAP_CODEC, lines);
        assertEquals(Optional.of(1), tree.in().getInt("telretra_schema_version"));
        assertFalse(tree.in().has("telretra_automaton"));
        assertEquals(lines.lines(), tree.in().getRoot(ScreenLines.MAP_CODEC).orElseThrow().lines());
    }

    @Test
    void importedTextIsNormalisedOrRefused() {
        assertEquals(new TextImport.Text("a\nb\n\tc"), TextImport.normalise("a\r\nb\r\u0007\tc"));
        assertEquals("import.binary",
                assertInstanceOf(TextImport.Refused.class, TextImport.normalise("ELF\0\0")).key());
        assertEquals("import.too_large", assertInstanceOf(TextImport.Refused.class,
                TextImport.normalise("x".repeat(TextImport.MAX_CHARS + 1))).key());
    }

    @Test
    void markersAreTheReportsEntriesForOneFileCountedFromZero() {
        ProgramCompilation.Report report = new ProgramCompilation.Report(false, List.of(
                new ProgramCompilation.Entry("main.c", 3, 5, 2, true, "E3001", "unknown name", "main.c:3:5: ..."),
                new ProgramCompilation.Entry("util.h", 1, 1, 1, false, "W3001", "unused", "util.h:1:1: ...")));
        assertEquals(List.of(new Marker(2, 4, 2, true, "E3001", "unknown name")), Markers.of(report, "main.c"));
        assertEquals(List.of("main.c:3:5: ...", "util.h:1:1: ..."), report.rendered());
    }
}
