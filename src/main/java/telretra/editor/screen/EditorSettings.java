package telretra.editor.screen;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;

/**
 * The editor's preferences, kept in {@code config/telretra-editor.properties}.
 *
 * @param view       the view the player chose, or {@code null} while the starting level picks it
 * @param textRuns   runs sent from the text view
 * @param blocksRuns runs sent from the blocks or split view
 */
public record EditorSettings(ThemeChoice theme, float fontScale, boolean dyslexicFont, boolean panelOpen,
        int splitPermille, @Nullable ViewChoice view, int textRuns, int blocksRuns, boolean archiveShown) {

    public enum ThemeChoice { DARK, LIGHT }

    public enum ViewChoice { TEXT, BLOCKS, SPLIT }

    /** The font scales the editor steps through. */
    public static final List<Float> FONT_SCALES = List.of(0.75f, 1f, 1.25f, 1.5f, 2f);

    /** The starting level whose players see blocks first. */
    private static final String NOVICE = "novice";

    /**
     * The view is null so the starting level picks it until the player chooses. Both run counts
     * start at zero, so the archive notice is not due.
     */
    static final EditorSettings DEFAULTS =
            new EditorSettings(ThemeChoice.DARK, 1f, false, true, 350, null, 0, 0, false);

    /** The settings in the file; a missing file or value, or one that does not read, keeps its default. */
    public static EditorSettings load(Path file) {
        Properties properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException | IllegalArgumentException e) {
                TelretraMod.LOGGER.warn("Cannot read the editor settings {}: {}", file, e.toString());
            }
        }
        EditorSettings d = DEFAULTS;
        // The scale is parsed first, so a number that parses but is not one of FONT_SCALES still
        // falls back. For example, 1.1 becomes 1.
        float scale = read(properties, "font_scale", d.fontScale, Float::parseFloat);
        return new EditorSettings(
                read(properties, "theme", d.theme, ThemeChoice::valueOf),
                FONT_SCALES.contains(scale) ? scale : d.fontScale,
                read(properties, "dyslexic_font", d.dyslexicFont, Boolean::parseBoolean),
                read(properties, "panel_open", d.panelOpen, Boolean::parseBoolean),
                Math.clamp(read(properties, "split", d.splitPermille, Integer::parseInt), 0, 1000),
                read(properties, "view", d.view, ViewChoice::valueOf),
                read(properties, "runs_text", d.textRuns, Integer::parseInt),
                read(properties, "runs_blocks", d.blocksRuns, Integer::parseInt),
                read(properties, "archive_shown", d.archiveShown, Boolean::parseBoolean));
    }

    private interface Parser<T> {
        T parse(String text);
    }

    /**
     * NumberFormatException and Enum.valueOf's error are both IllegalArgumentExceptions, so a bad
     * number or an unknown name such as "dark" (valueOf is case-sensitive) gives the fallback.
     * Boolean.parseBoolean never throws: any text other than "true", in any case, reads as false,
     * not as the default.
     */
    private static <T> T read(Properties properties, String key, T fallback, Parser<T> parser) {
        String value = properties.getProperty(key);
        if (value == null) {
            return fallback;
        }
        try {
            return parser.parse(value.strip());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public void save(Path file) {
        Properties properties = new Properties();
        properties.setProperty("theme", theme.name());
        properties.setProperty("font_scale", Float.toString(fontScale));
        properties.setProperty("dyslexic_font", Boolean.toString(dyslexicFont));
        properties.setProperty("panel_open", Boolean.toString(panelOpen));
        properties.setProperty("split", Integer.toString(splitPermille));
        // With no view chosen the key is left out, so the next load reads null again.
        if (view != null) {
            properties.setProperty("view", view.name());
        }
        properties.setProperty("runs_text", Integer.toString(textRuns));
        properties.setProperty("runs_blocks", Integer.toString(blocksRuns));
        properties.setProperty("archive_shown", Boolean.toString(archiveShown));
        try {
            // toAbsolutePath gives a bare file name a parent directory; the relative path alone
            // would have none.
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                properties.store(writer, "Telretra editor");
            }
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("Cannot write the editor settings {}: {}", file, e.toString());
        }
    }

    public EditorSettings withTheme(ThemeChoice changed) {
        return new EditorSettings(changed, fontScale, dyslexicFont, panelOpen, splitPermille, view, textRuns,
                blocksRuns, archiveShown);
    }

    public EditorSettings withFontScale(float changed) {
        return new EditorSettings(theme, changed, dyslexicFont, panelOpen, splitPermille, view, textRuns,
                blocksRuns, archiveShown);
    }

    /** The next or an earlier font scale, stopping at the smallest and the largest. */
    public EditorSettings stepFontScale(int step) {
        int at = FONT_SCALES.indexOf(fontScale);
        // A scale outside the list, which withFontScale allows, resets to 1 instead of stepping.
        // Stepping stops at the ends: 2 plus one step stays 2.
        int index = at < 0 ? FONT_SCALES.indexOf(1f) : Math.clamp(at + step, 0, FONT_SCALES.size() - 1);
        return withFontScale(FONT_SCALES.get(index));
    }

    public EditorSettings withDyslexicFont(boolean changed) {
        return new EditorSettings(theme, fontScale, changed, panelOpen, splitPermille, view, textRuns, blocksRuns,
                archiveShown);
    }

    public EditorSettings withPanelOpen(boolean changed) {
        return new EditorSettings(theme, fontScale, dyslexicFont, changed, splitPermille, view, textRuns,
                blocksRuns, archiveShown);
    }

    public EditorSettings withSplit(int permille) {
        return new EditorSettings(theme, fontScale, dyslexicFont, panelOpen, permille, view, textRuns, blocksRuns,
                archiveShown);
    }

    public EditorSettings withView(ViewChoice changed) {
        return new EditorSettings(theme, fontScale, dyslexicFont, panelOpen, splitPermille, changed, textRuns,
                blocksRuns, archiveShown);
    }

    /** The view that shows: text without blocks, else the player's choice, else blocks for a novice. */
    public ViewChoice effectiveView(String startingLevel, boolean blocksEnabled) {
        if (!blocksEnabled) {
            return ViewChoice.TEXT;
        }
        if (view != null) {
            return view;
        }
        return startingLevel.equals(NOVICE) ? ViewChoice.BLOCKS : ViewChoice.TEXT;
    }

    /** Counts a run sent from the view. */
    public EditorSettings withRunFrom(ViewChoice from) {
        // Split counts as blocks, the same as the blocks view.
        boolean text = from == ViewChoice.TEXT;
        return new EditorSettings(theme, fontScale, dyslexicFont, panelOpen, splitPermille, view,
                textRuns + (text ? 1 : 0), blocksRuns + (text ? 0 : 1), archiveShown);
    }

    /** Whether the player has run from both text and blocks and was not yet told the text is kept. */
    public boolean archiveDue() {
        // withArchiveShown makes this false for good, whatever the counts become.
        return !archiveShown && textRuns > 0 && blocksRuns > 0;
    }

    public EditorSettings withArchiveShown() {
        return new EditorSettings(theme, fontScale, dyslexicFont, panelOpen, splitPermille, view, textRuns,
                blocksRuns, true);
    }
}
