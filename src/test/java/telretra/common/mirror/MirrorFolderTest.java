/*
 * Tests a mirror that keeps a terminal's project files in step with a folder on disk, and the
 * coalescer that settles bursts of file events. The tests go through reconcile, which decides at
 * load whether disk files are imported or the game's files win. Pull reads one disk file as Text,
 * Echo, Refused or Absent, and markSynced and push record and write the game's copies. A new
 * MirrorFolder over the same directory still recognises what an earlier one wrote. Push never
 * simply overwrites or deletes a changed disk copy: it backs it up or tombstones it under a
 * numbered suffix.
 */
package telretra.common.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.common.terminal.TerminalBlockEntity;

class MirrorFolderTest {

    /**
     * ONE and TWO differ only in the returned value, so each assertion can tell which version a
     * file holds.
     */
    private static final String ONE = "int main(void) { return 1; }\n";
    private static final String TWO = "int main(void) { return 2; }\n";
    private static final String HEADER = "int twice(int x);\n";

    @Test
    void diskFilesAreImportedAndTerminalEditsWrittenOut(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("main.c"), ONE);
        Files.writeString(dir.resolve("util.h"), HEADER);
        // notes.txt is expected to stay out of the import, so the folder skips files with this
        // extension.
        Files.writeString(dir.resolve("notes.txt"), "not a project file");
        MirrorFolder folder = new MirrorFolder(dir);

        // An untouched template takes the folder's files.
        MirrorFolder.Reconciled first = folder.reconcile(
                Map.of(TerminalBlockEntity.MAIN_FILE, TerminalBlockEntity.TEMPLATE), true);
        // Passing true while the terminal holds only the template lets the disk files replace it:
        // both project files come in, none is extra and nothing is backed up.
        assertEquals(Map.of("main.c", ONE, "util.h", HEADER), first.imported());
        assertEquals(List.of(), List.copyOf(first.extra()));
        assertEquals(Map.of(), first.backedUp());

        // An edit on disk is pulled; once synced, reading it again is an echo.
        Files.writeString(dir.resolve("main.c"), TWO);
        // The disk now holds TWO, which the mirror has not recorded as synced, so pull returns it
        // as new text.
        assertEquals(new MirrorFolder.Text(TWO), folder.pull("main.c"));
        folder.markSynced("main.c", TWO);
        // Once markSynced records TWO, the same disk content is an Echo, so the game does not
        // re-apply its own write.
        assertEquals(new MirrorFolder.Echo(), folder.pull("main.c"));

        // A terminal edit goes out; a disk copy changed behind the mirror's back is backed up first,
        // and the copy of a file deleted in game is tombstoned.
        folder.push(Map.of("main.c", ONE, "util.h", HEADER));
        assertEquals(ONE, Files.readString(dir.resolve("main.c")));
        Files.writeString(dir.resolve("main.c"), "edited on disk\n");
        // This push leaves out util.h, which counts as deleted in game. main.c on disk differs
        // from what the mirror last wrote, so it is saved aside before TWO replaces it.
        MirrorFolder.Pushed pushed = folder.push(Map.of("main.c", TWO));
        // Suffix numbering starts at 1, giving main.c.backup-1 and util.h.deleted-1.
        assertEquals(Map.of("main.c", "main.c.backup-1"), pushed.backedUp());
        assertEquals(Map.of("util.h", "util.h.deleted-1"), pushed.tombstoned());
        assertEquals("edited on disk\n", Files.readString(dir.resolve("main.c.backup-1")));
        assertEquals(HEADER, Files.readString(dir.resolve("util.h.deleted-1")));
        assertEquals(TWO, Files.readString(dir.resolve("main.c")));
        // The tombstone takes the deleted file's place rather than sitting beside it.
        assertFalse(Files.exists(dir.resolve("util.h")));
    }

    @Test
    void aDiskCopyEqualToTheTemplateIsAnEchoNotAnImport(@TempDir Path dir) throws IOException {
        // A disk main.c that already equals the template is neither imported nor pulled as new
        // text.
        Files.writeString(dir.resolve("main.c"), TerminalBlockEntity.TEMPLATE);
        MirrorFolder folder = new MirrorFolder(dir);
        assertEquals(Map.of(), folder.reconcile(
                Map.of(TerminalBlockEntity.MAIN_FILE, TerminalBlockEntity.TEMPLATE), true).imported());
        assertEquals(new MirrorFolder.Echo(), folder.pull("main.c"));
    }

    @Test
    void aCopyTheGameWroteInAnEarlierRunIsAnEchoNotAConflict(@TempDir Path dir) throws IOException {
        // A second MirrorFolder over the same directory sees the first one's write as an echo, and
        // pushing over it makes no backup.
        new MirrorFolder(dir).push(Map.of("main.c", ONE));
        MirrorFolder restarted = new MirrorFolder(dir);
        assertEquals(new MirrorFolder.Echo(), restarted.pull("main.c"));
        assertEquals(Map.of(), restarted.push(Map.of("main.c", TWO)).backedUp());

        // An edit on disk between two runs is still kept aside.
        Files.writeString(dir.resolve("main.c"), HEADER);
        // An outside edit made between two instances is still caught by the next one, which writes
        // main.c.backup-1.
        assertEquals(Map.of("main.c", "main.c.backup-1"), new MirrorFolder(dir).push(Map.of("main.c", ONE)).backedUp());
    }

    @Test
    void aWorkedProjectKeepsItsFilesAndPullRefusesWhatNoTerminalTakes(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("main.c"), ONE);
        Files.writeString(dir.resolve("extra.c"), HEADER);
        MirrorFolder folder = new MirrorFolder(dir);
        // With false the game's main.c wins and the differing disk copy goes to main.c.backup-1.
        // extra.c, which the game lacks, is reported as extra but not imported.
        MirrorFolder.Reconciled reconciled = folder.reconcile(Map.of("main.c", TWO), false);
        assertEquals(Map.of(), reconciled.imported());
        assertEquals(Map.of("main.c", "main.c.backup-1"), reconciled.backedUp());
        assertEquals(List.of("extra.c"), List.copyOf(reconciled.extra()));
        assertEquals(TWO, Files.readString(dir.resolve("main.c")));

        // 40,000 characters is over the size pull accepts, and the bytes 0xff 0xfe are not valid
        // text, so each is refused with its own translation key.
        Files.writeString(dir.resolve("big.c"), "x".repeat(40_000));
        Files.write(dir.resolve("bin.c"), new byte[] {(byte) 0xff, (byte) 0xfe});
        assertEquals(new MirrorFolder.Refused("ui.telretra.mirror.refused.too_large"), folder.pull("big.c"));
        assertEquals(new MirrorFolder.Refused("ui.telretra.mirror.refused.not_text"), folder.pull("bin.c"));
        // A backup name is refused as an invalid file name, so pull never takes a backup back in;
        // a file that does not exist gives Absent.
        assertEquals(new MirrorFolder.Refused("ui.telretra.file.invalid_name"), folder.pull("main.c.backup-1"));
        assertEquals(new MirrorFolder.Absent(), folder.pull("gone.c"));
    }

    @Test
    void eventsSettleOnceAfterAQuietSpell() {
        // Offers at ticks 0 and 5 collapse into one key, and the quiet spell counts from the last
        // offer. At 5 + QUIET_TICKS - 1 nothing settles, and at 5 + QUIET_TICKS main settles once.
        // Later calls return nothing because a settled key is dropped.
        MirrorCoalescer coalescer = new MirrorCoalescer();
        MirrorCoalescer.Key main = new MirrorCoalescer.Key(Path.of("folder"), "main.c");
        coalescer.offer(main, 0);
        coalescer.offer(main, 5);
        assertEquals(List.of(), coalescer.settled(5 + MirrorCoalescer.QUIET_TICKS - 1));
        assertEquals(List.of(main), coalescer.settled(5 + MirrorCoalescer.QUIET_TICKS));
        assertEquals(List.of(), coalescer.settled(100));
    }
}
