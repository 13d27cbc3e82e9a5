package telretra.compat.render;

/**
 * Where a console's lines float on its block: top to bottom, a name tag's height apart, squeezed
 * closer when that would run past the block.
 */
public final class ConsoleLayout {

    /** Block-local height of the first line. */
    static final double TOP = 0.9;

    /** The lowest a line may go. */
    static final double BOTTOM = 0.1;

    /** The spacing of name tag lines, in blocks. */
    static final double LINE = 0.25;

    private ConsoleLayout() {
    }

    /** The block-local height of line {@code index} of {@code count}. */
    public static double height(int index, int count) {
        // Example: 5 lines have 4 gaps, and (0.9 - 0.1) / 4 = 0.2 is under 0.25, so the lines sit
        // 0.2 apart and the last lands at 0.1. A single line takes LINE, which avoids dividing by
        // zero.
        double spacing = count > 1 ? Math.min(LINE, (TOP - BOTTOM) / (count - 1)) : LINE;
        return TOP - index * spacing;
    }
}
