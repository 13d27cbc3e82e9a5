package telretra.editor.screen;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import telretra.editor.model.Highlighter;
import telretra.lang.blocks.PaletteCategory;

/**
 * A colour theme: one colour per {@link Role}, plus a fill per block palette
 * category.
 *
 * <p>
 * Four themes ship: dark and light, each with a high-contrast companion.
 * {@link #resolve} maps the user's choice onto one of them;
 * {@link #toString()} gives the human-readable name. A theme that misses a
 * role is rejected when it is built.
 */
public final class Theme {

    /** The colour roles a theme must define. */
    public enum Role {
        BACKGROUND, GUTTER, LINE_NUMBER,
        TEXT, KEYWORD, NUMBER, STRING, COMMENT, PREPROCESSOR, ERROR, WARNING,
        NOTE, LOCKED,
        SELECTION, CARET, FOCUS, PANEL, LINK, STATUS,
        POPUP, POPUP_SELECTED, INPUT_BOX
    }

    /** Each palette category's glyph, the same in every theme. */
    private static final Map<PaletteCategory, String> GLYPHS = perCategory(
            "\u25CF", "\u25B2", "\u25C6", "\u2605",
            "\u2665", "\u2663", "\u2660", "\u266A",
            "\u263C", "\u271A", "\u25A0", "\u25CB",
            "\u25A1", "\u25B3");

    /*
     * The ink drawn over a block fill: light ink over fills whose relative
     * luminance is below the threshold, dark ink over the rest.
     */
    private static final int LIGHT_INK = 0xFFFFFFFF;
    private static final int DARK_INK  = 0xFF101010;
    private static final double INK_THRESHOLD = 0.1907;

    /* Maps the palette categories, in declaration order, to the given values. */
    @SafeVarargs
    private static <T> Map<PaletteCategory, T> perCategory(final T... values) {
        // Values bind to categories by position, so reordering PaletteCategory or these lists
        // silently changes which fill and glyph a category gets.
        final var categories = PaletteCategory.values();
        // A list with a missing or extra entry throws here while the class initialises, so no
        // category is ever left without a value.
        if (values.length != categories.length) {
            throw new IllegalArgumentException("one value per palette category");
        }
        final var map = new EnumMap<PaletteCategory, T>(PaletteCategory.class);
        for (var i = 0; i < categories.length; i++) {
            map.put(categories[i], values[i]);
        }
        return map;
    }

    /* The block fills shared by the dark and light themes. */
    private static final Map<PaletteCategory, Integer> FILLS = perCategory(
            0xFFB0DB07,
            0xFFF51303,
            0xFF68DAA8,
            0xFF40B8FB,
            0xFF2410F9,
            0xFF30937E,
            0xFF286BEF,
            0xFF5D2300,
            0xFF207EA1,
            0xFF3E2E83,
            0xFF86B059,
            0xFF120DAF,
            0xFF004B50,
            0xFF88C9DA
    );

    /* The block fills shared by the high-contrast themes. */
    private static final Map<PaletteCategory, Integer> HIGH_CONTRAST_FILLS = perCategory(
            0xFFE8C809,
            0xFFA80B0B,
            0xFF0CE2DF,
            0xFF06D2FF,
            0xFF0508F7,
            0xFFF3AE8D,
            0xFF444BB3,
            0xFF740440,
            0xFFC59733,
            0xFF2B05B1,
            0xFF6D006A,
            0xFF49A1FA,
            0xFF850A26,
            0xFFF176A3
    );

    public static final Theme DARK;
    public static final Theme LIGHT;
    public static final Theme HIGH_CONTRAST_DARK;
    public static final Theme HIGH_CONTRAST_LIGHT;

    /* sRGB channel weights for relative luminance. */
    private static final double[] LUMA = {0.2126, 0.7152, 0.0722};
    /**
     * This is assigned at the end of the static block, after the four themes it lists have been
     * built.
     */
    public static final List<Theme> ALL;
    private final String name;
    private final Map<Role, Integer> colors;
    private final Map<PaletteCategory, Integer> blockFills;

    static {
        DARK = new Theme("dark", Map.ofEntries(
                Map.entry(Role.BACKGROUND, 0xFF10161C),
                Map.entry(Role.GUTTER, 0xFF18212A),
                Map.entry(Role.LINE_NUMBER, 0xFF9A9A9A),
                Map.entry(Role.TEXT, 0xFFD4D4D4),
                Map.entry(Role.KEYWORD, 0xFF56B4E9),
                Map.entry(Role.NUMBER, 0xFFF0E442),
                Map.entry(Role.STRING, 0xFFE69F00),
                Map.entry(Role.COMMENT, 0xFF24A87E),
                Map.entry(Role.PREPROCESSOR, 0xFFCC79A7),
                Map.entry(Role.ERROR, 0xFFFF7A5C),
                Map.entry(Role.WARNING, 0xFFF0E442),
                Map.entry(Role.NOTE, 0xFF56B4E9),
                Map.entry(Role.LOCKED, 0xFF7A7A7A),
                Map.entry(Role.SELECTION, 0x804A6DA8),
                Map.entry(Role.CARET, 0xFFE0E0E0),
                Map.entry(Role.FOCUS, 0xFF5CF2FF),
                Map.entry(Role.PANEL, 0xFF141C24),
                Map.entry(Role.LINK, 0xFF56B4E9),
                Map.entry(Role.STATUS, 0xFFB0B0B0),
                Map.entry(Role.POPUP, 0xF01A2530),
                Map.entry(Role.POPUP_SELECTED, 0xFF094771),
                Map.entry(Role.INPUT_BOX, 0xFF000000)
        ), FILLS);
        LIGHT = new Theme("light", Map.ofEntries(
                Map.entry(Role.BACKGROUND, 0xFFFAFAFA),
                Map.entry(Role.GUTTER, 0xFFEDEDED),
                Map.entry(Role.LINE_NUMBER, 0xFF666666),
                Map.entry(Role.TEXT, 0xFF1E1E1E),
                Map.entry(Role.KEYWORD, 0xFF00639B),
                Map.entry(Role.NUMBER, 0xFF6B5D00),
                Map.entry(Role.STRING, 0xFF8A4500),
                Map.entry(Role.COMMENT, 0xFF007A5A),
                Map.entry(Role.PREPROCESSOR, 0xFF8E2E6E),
                Map.entry(Role.ERROR, 0xFFB00020),
                Map.entry(Role.WARNING, 0xFF7A5C00),
                Map.entry(Role.NOTE, 0xFF00639B),
                Map.entry(Role.LOCKED, 0xFF767676),
                Map.entry(Role.SELECTION, 0x80A6C8FF),
                Map.entry(Role.CARET, 0xFF1E1E1E),
                Map.entry(Role.FOCUS, 0xFF00639B),
                Map.entry(Role.PANEL, 0xFFF0F0F0),
                Map.entry(Role.LINK, 0xFF00639B),
                Map.entry(Role.STATUS, 0xFF444444),
                Map.entry(Role.POPUP, 0xF0FFFFFF),
                Map.entry(Role.POPUP_SELECTED, 0xFFCCE4F7),
                Map.entry(Role.INPUT_BOX, 0xFFFFFFFF)
        ), FILLS);
        HIGH_CONTRAST_DARK = new Theme("high-contrast dark", Map.ofEntries(
                Map.entry(Role.BACKGROUND, 0xFF000000),
                Map.entry(Role.GUTTER, 0xFF101010),
                Map.entry(Role.LINE_NUMBER, 0xFFC0C0C0),
                Map.entry(Role.TEXT, 0xFFFFFFFF),
                Map.entry(Role.KEYWORD, 0xFF8AD4FF),
                Map.entry(Role.NUMBER, 0xFFFFF200),
                Map.entry(Role.STRING, 0xFFFFB000),
                Map.entry(Role.COMMENT, 0xFF5CE0B8),
                Map.entry(Role.PREPROCESSOR, 0xFFFFA0D8),
                Map.entry(Role.ERROR, 0xFFFF8080),
                Map.entry(Role.WARNING, 0xFFFFF200),
                Map.entry(Role.NOTE, 0xFF8AD4FF),
                Map.entry(Role.LOCKED, 0xFFA0A0A0),
                Map.entry(Role.SELECTION, 0xA0005A9C),
                Map.entry(Role.CARET, 0xFFFFFFFF),
                Map.entry(Role.FOCUS, 0xFFFFFFFF),
                Map.entry(Role.PANEL, 0xFF000000),
                Map.entry(Role.LINK, 0xFF8AD4FF),
                Map.entry(Role.STATUS, 0xFFE0E0E0),
                Map.entry(Role.POPUP, 0xFF000000),
                Map.entry(Role.POPUP_SELECTED, 0xFF004A80),
                Map.entry(Role.INPUT_BOX, 0xFF000000)
        ), HIGH_CONTRAST_FILLS);
        HIGH_CONTRAST_LIGHT = new Theme("high-contrast light", Map.ofEntries(
                Map.entry(Role.BACKGROUND, 0xFFFFFFFF),
                Map.entry(Role.GUTTER, 0xFFF0F0F0),
                Map.entry(Role.LINE_NUMBER, 0xFF404040),
                Map.entry(Role.TEXT, 0xFF000000),
                Map.entry(Role.KEYWORD, 0xFF004A80),
                Map.entry(Role.NUMBER, 0xFF4A4000),
                Map.entry(Role.STRING, 0xFF6B3000),
                Map.entry(Role.COMMENT, 0xFF005A40),
                Map.entry(Role.PREPROCESSOR, 0xFF6A1E50),
                Map.entry(Role.ERROR, 0xFF8B0000),
                Map.entry(Role.WARNING, 0xFF5A4400),
                Map.entry(Role.NOTE, 0xFF004A80),
                Map.entry(Role.LOCKED, 0xFF595959),
                Map.entry(Role.SELECTION, 0x80A6C8FF),
                Map.entry(Role.CARET, 0xFF000000),
                Map.entry(Role.FOCUS, 0xFF000000),
                Map.entry(Role.PANEL, 0xFFFFFFFF),
                Map.entry(Role.LINK, 0xFF004A80),
                Map.entry(Role.STATUS, 0xFF202020),
                Map.entry(Role.POPUP, 0xFFFFFFFF),
                Map.entry(Role.POPUP_SELECTED, 0xFFB0D8FF),
                Map.entry(Role.INPUT_BOX, 0xFFFFFFFF)
        ), HIGH_CONTRAST_FILLS);
        // The order here is dark, light, high-contrast dark, then high-contrast light, regardless
        // of the order of the constants above.
        ALL = List.of(DARK, LIGHT, HIGH_CONTRAST_DARK, HIGH_CONTRAST_LIGHT);
    }

    private Theme(final String name, final Map<Role, Integer> colors, final Map<PaletteCategory, Integer> blockFills) {
        // Every role must have an entry, so a short map fails here rather than in color(Role).
        // Only the size is checked; the map's keys are Role values by type, so a full-size map
        // covers every role.
        if (colors.size() != Role.values().length) {
            throw new IllegalArgumentException("Theme " + name + " misses a role");
        }
        this.name = name;
        // Copying the roles into an EnumMap stops later changes to the caller's map from reaching
        // the theme. Block fills are shared between themes rather than copied.
        this.colors = new EnumMap<>(colors);
        this.blockFills = blockFills;
    }

    /** The theme a preference choice selects, optionally in its high-contrast form. */
    public static Theme resolve(final EditorSettings.ThemeChoice choice, final boolean highContrast) {
        // The switch has no default, so adding a ThemeChoice constant is a compile error here
        // until it is mapped.
        return switch (choice) {
            case DARK -> highContrast ? HIGH_CONTRAST_DARK : DARK;
            case LIGHT -> highContrast ? HIGH_CONTRAST_LIGHT : LIGHT;
        };
    }

    public String name() {
        return this.name;
    }

    public int color(final Role role) {
        // A theme cannot be built without every role, so this throws only for a null role.
        return Objects.requireNonNull(this.colors.get(role));
    }

    public int blockFill(final PaletteCategory category) {
        // Every category is mapped by perCategory, so this throws only for a null category.
        return Objects.requireNonNull(this.blockFills.get(category));
    }

    /** The ink a block's label and glyph take over this theme's fill for {@code category}. */
    public int blockInk(final PaletteCategory category) {
        // Light ink goes below the threshold and dark ink at or above it. Pure white has luminance
        // 1.0 and gets DARK_INK; pure black has luminance 0.0 and gets LIGHT_INK.
        return luminance(blockFill(category)) < INK_THRESHOLD ? LIGHT_INK : DARK_INK;
    }

    /* Relative luminance of an ARGB colour, with sRGB channels linearised. */
    private static double luminance(final int argb) {
        var sum = 0.0;
        for (var i = 0; i < 3; i++) {
            // i = 0, 1, 2 shifts by 16, 8 and 0, so it reads red, green and blue in the order of
            // the LUMA weights. The alpha byte is never read.
            final var c = ((argb >> (16 - 8 * i)) & 0xff) / 255.0;
            // The sRGB curve: a channel of 0x80 gives c of about 0.502, which linearises to about
            // 0.216. Mid-grey 0xFF808080 therefore has luminance of about 0.216.
            final var linear = c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
            sum += LUMA[i] * linear;
        }
        return sum;
    }

    /** The glyph drawn for {@code category}, the same in every theme. */
    public static String glyph(final PaletteCategory category) {
        return Objects.requireNonNull(GLYPHS.get(category));
    }

    /** {@code true} for roles that colour text rather than surfaces. */
    public static boolean isText(final Role role) {
        // Any role not listed is a surface, including SELECTION, CARET and FOCUS.
        return switch (role) {
            case LINE_NUMBER, TEXT, KEYWORD, NUMBER, STRING, COMMENT, PREPROCESSOR,
                    ERROR, WARNING, NOTE, LINK, STATUS -> true;
            default -> false;
        };
    }

    /**
     * Whether this is one of the high-contrast themes.
     *
     * @return {@code true} for the high-contrast dark and light themes
     */
    public boolean isHighContrast() {
        // Identity works because the constructor is private and only these four instances exist.
        return this == HIGH_CONTRAST_DARK
                || this == HIGH_CONTRAST_LIGHT;
    }

    /**
     * The colour a highlighting {@link Highlighter.Style} draws in under this theme.
     *
     * @param style the lexical style to colour
     * @return the colour of the role that renders it
     */
    public int color(final Highlighter.Style style) {
        // The switch covers every Style with no default, so adding a new style fails to compile
        // until it is given a role.
        return switch (style) {
            case KEYWORD -> color(Role.KEYWORD);
            case IDENTIFIER, PUNCTUATOR -> color(Role.TEXT);
            case NUMBER -> color(Role.NUMBER);
            case STRING, CHARACTER -> color(Role.STRING);
            case COMMENT -> color(Role.COMMENT);
            case PREPROCESSOR -> color(Role.PREPROCESSOR);
            case ERROR -> color(Role.ERROR);
            case LOCKED -> color(Role.LOCKED);
        };
    }

    @Override
    public String toString() {
        // This returns the same name as name(), so a theme can be shown directly in lists and
        // menus.
        return this.name;
    }
}
