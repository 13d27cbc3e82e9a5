/*
 * Checks the path rules of the mirror folder: how keys become folder names below a root, how a
 * symbolic link along a path is found, and which file names count as backups or tombstones.
 */
package telretra.lang.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MirrorPathsTest {

    @TempDir
    Path temp;

    @Test
    void resolvedFoldersStayDirectlyBelowTheRoot() {
        Path root = temp.resolve("world");
        // Each key tries to leave or skip a level, with parent steps, absolute paths, a drive
        // path, dot and empty names, and slugs built from traversing input.
        String[][] keys = {
            {"..", ".."}, {"/etc"}, {temp.toString()}, {"a/../../b"}, {".", ""}, {"C:\\x"},
            {"missions", MirrorPaths.missionSlug("telretra", "act1/../../../x")},
            {"terminals", MirrorPaths.terminalSlug("minecraft", "the_nether/..", -3, 64, 10)},
        };
        for (String[] key : keys) {
            Path path = MirrorPaths.resolveInside(root, key);
            // Each key part must become exactly one folder level below the root, even "..", "."
            // and "", and resolving a copy of the key again must give an equal path.
            assertEquals(root.getNameCount() + key.length, path.normalize().getNameCount(), String.join("|", key));
            assertTrue(path.normalize().startsWith(root), path.toString());
            assertEquals(path, MirrorPaths.resolveInside(root, key.clone()));
        }
        // A slug joins the namespace, dimension and coordinates with underscores and keeps the
        // minus of -3.
        assertEquals("minecraft_overworld_-3_64_10", MirrorPaths.terminalSlug("minecraft", "overworld", -3, 64, 10));
    }

    @Test
    void findsTheSymbolicLinkOnTheWay() throws IOException {
        Path root = Files.createDirectories(temp.resolve("world"));
        Files.createDirectories(root.resolve("missions/plain"));
        Path elsewhere = Files.createDirectories(temp.resolve("elsewhere/x"));
        // terminals is a link to a folder outside the root.
        Path link = Files.createSymbolicLink(root.resolve("terminals"), elsewhere.getParent());

        assertEquals(link, MirrorPaths.linkedComponent(root, link.resolve("x")));
        assertEquals(link, MirrorPaths.linkedComponent(root, link));
        // With no link on the way the result is null, also for a path that does not exist yet.
        assertNull(MirrorPaths.linkedComponent(root, root.resolve("missions/plain")));
        assertNull(MirrorPaths.linkedComponent(root, root.resolve("missions/not_yet")));
    }

    @Test
    void layoutNamesAreBackupsAndTombstones() {
        assertTrue(MirrorLayout.isLayoutPath("main.c" + MirrorLayout.BACKUP + "-1"));
        assertTrue(MirrorLayout.isLayoutPath("util.h" + MirrorLayout.TOMBSTONE + "-12"));
        for (String name : new String[] {"main.c", "main.c.backup", "main.c.deleted-0", ".backup-1", "backup-1.c"}) {
            assertFalse(MirrorLayout.isLayoutPath(name), name);
        }
    }
}
