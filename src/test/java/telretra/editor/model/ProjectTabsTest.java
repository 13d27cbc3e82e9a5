/*
 * Checks a project's tabs: their order and cycling, how changes on disk reload or flag a tab,
 * which file operations are refused, and what removals do to the current tab. tabs makes one
 * EditorModel per file through a factory that shares a single workspace, with util.c current at
 * the start.
 */
package telretra.editor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import telretra.editor.screen.WorkspaceCompletions;
import telretra.lang.profile.LanguageProfile;

class ProjectTabsTest {

    private static ProjectTabs tabs(Map<String, String> files) {
        LanguageProfile profile = LanguageProfile.everything();
        WorkspaceCompletions workspace = new WorkspaceCompletions("util.c", files, profile);
        return new ProjectTabs("util.c", files, (path, text) ->
                new EditorModel(text, workspace.forFile(path), LockedWords.of(profile), path));
    }

    @Test
    void theDiskChangesCleanTabsAndMarksEditedOnes() {
        ProjectTabs tabs = tabs(Map.of("util.c", "int u;\n", "main.c", "int main(void) { return 0; }\n"));
        // paths come back as main.c then util.c, even though util.c is current.
        assertEquals(List.of("main.c", "util.c"), tabs.paths());
        assertEquals("util.c", tabs.currentPath());
        assertTrue(tabs.activate("util.c"));
        // cycle(1) moves from util.c to the next tab, main.c.
        tabs.cycle(1);
        assertEquals("main.c", tabs.currentPath());

        // util.c has no edits, so the disk text replaces it and the change is reported as
        // reloaded.
        assertEquals(Optional.of("ui.telretra.editor.file.reloaded"), tabs.fileChanged("util.c", "int v;\n"));
        assertEquals("int v;\n", tabs.model("util.c").orElseThrow().text());
        // Typing makes main.c dirty. The next disk change is then reported as external, and the
        // tab is flagged.
        tabs.current().type('x');
        assertEquals(Optional.of("ui.telretra.editor.file.external"), tabs.fileChanged("main.c", "int main;\n"));
        assertTrue(tabs.isExternal("main.c"));
        assertEquals(List.of("main.c"), tabs.dirtyPaths());
        // takePendingExternal answers true once for the change, then false.
        assertTrue(tabs.takePendingExternal("main.c"));
        assertFalse(tabs.takePendingExternal("main.c"));
        // Saving main.c clears its external flag.
        tabs.markSaved("main.c");
        assertFalse(tabs.isExternal("main.c"));

        // A file that appears on disk is reported as added.
        assertEquals(Optional.of("ui.telretra.editor.file.added"), tabs.fileChanged("new.h", ""));
        // Creating an existing path is refused, deleting main.c is refused with its own key, and
        // renaming util.c is allowed.
        assertEquals(Optional.of("ui.telretra.file.exists"), tabs.refuse(FileOp.CREATE, "new.h", ""));
        assertEquals(Optional.of("ui.telretra.file.main"), tabs.refuse(FileOp.DELETE, "main.c", ""));
        assertEquals(Optional.empty(), tabs.refuse(FileOp.RENAME, "util.c", "tools.c"));
        tabs.activate("new.h");
        // Once a delete of new.h is confirmed, its removal on disk reports nothing and the current
        // tab falls back to main.c.
        tabs.confirmDelete("new.h");
        assertEquals(Optional.empty(), tabs.fileRemoved("new.h"));
        assertEquals("main.c", tabs.currentPath());
        // Removing util.c without a confirmed delete is reported as removed and drops its tab.
        assertEquals(Optional.of("ui.telretra.editor.file.removed"), tabs.fileRemoved("util.c"));
        assertEquals(List.of("main.c"), tabs.paths());
    }
}
