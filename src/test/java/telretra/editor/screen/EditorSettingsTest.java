/*
 * Checks that editor settings survive a save and load through a properties file, and that a file
 * with an unreadable value loads as the defaults. It also checks which view is in effect for a
 * level with and without blocks, and when the archive notice falls due. Each with-, step- or
 * run-call returns a settings value that the test compares by equality.
 */
package telretra.editor.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.editor.screen.EditorSettings.ThemeChoice;
import telretra.editor.screen.EditorSettings.ViewChoice;

class EditorSettingsTest {

    @Test
    void settingsSurviveTheFileAndABadFileGivesDefaults(@TempDir Path dir) throws IOException {
        // The config subdirectory is not created here, so saving to it must make the directory
        // itself.
        Path file = dir.resolve("config").resolve("telretra-editor.properties");
        EditorSettings changed = EditorSettings.load(file).withTheme(ThemeChoice.LIGHT).stepFontScale(1)
                .withView(ViewChoice.SPLIT).withSplit(600);
        changed.save(file);
        assertEquals(changed, EditorSettings.load(file));
        // One step up reads 1.25, and nine more steps from there read 2, so the scale stops at 2.
        assertEquals(1.25f, changed.fontScale());
        assertEquals(2f, changed.stepFontScale(9).fontScale());

        Files.writeString(file, "theme=PURPLE\nfont_scale=huge\nsplit=350\n");
        // An unknown theme or a non-numeric scale sends the whole load back to the defaults rather
        // than keeping the readable split line.
        assertEquals(EditorSettings.DEFAULTS, EditorSettings.load(file));

        // Without blocks the view is text; a novice starts on blocks until a view is chosen.
        assertEquals(ViewChoice.TEXT, changed.effectiveView("novice", false));
        assertEquals(ViewChoice.BLOCKS, EditorSettings.DEFAULTS.effectiveView("novice", true));
        assertEquals(ViewChoice.SPLIT, changed.effectiveView("novice", true));

        // The archive notice is due once both views have sent a run, and only once.
        EditorSettings runs = EditorSettings.DEFAULTS.withRunFrom(ViewChoice.TEXT);
        assertFalse(runs.archiveDue());
        assertTrue(runs.withRunFrom(ViewChoice.SPLIT).archiveDue());
        assertFalse(runs.withRunFrom(ViewChoice.SPLIT).withArchiveShown().archiveDue());
    }
}
