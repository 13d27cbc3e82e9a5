package telretra.editor.screen;

/**
 * Where the split view's divider stands between the blocks panel and the code, in permille of
 * the room between them.
 */
final class SplitLayout {

    /** The narrowest each half may be. */
    private static final int MIN_HALF = 80;
    /** How far from the divider a press still grabs it. */
    private static final int GRAB = 2;
    /** The longest gap between two presses of a double click. */
    private static final long DOUBLE_CLICK_MS = 400;

    private SplitLayout() {
    }

    /** Whether both halves get their least width at this divider. */
    static boolean fits(int blocksLeft, int textRight, int permille) {
        int divider = blocksRight(blocksLeft, textRight, permille);
        return divider - blocksLeft >= MIN_HALF && textRight - divider - 2 >= MIN_HALF;
    }

    /** The blocks panel's right edge, which is the divider. */
    static int blocksRight(int blocksLeft, int textRight, int permille) {
        // Integer division rounds down. For example, left 0, right 1000 and 350 permille put the
        // divider at 350.
        return blocksLeft + (textRight - blocksLeft) * permille / 1000;
    }

    static boolean onBorder(int x, int blocksRight) {
        // A press up to GRAB units either side of the divider grabs it, so the band is 5 units
        // wide.
        return x >= blocksRight - GRAB && x <= blocksRight + GRAB;
    }

    /** Whether a press follows the last one closely enough; never after no press ({@code lastPressMs < 0}). */
    static boolean doubleClick(long lastPressMs, long nowMs) {
        return lastPressMs >= 0 && nowMs - lastPressMs <= DOUBLE_CLICK_MS;
    }

    /** The divider under x, kept where both halves fit. */
    static int permilleAt(int blocksLeft, int textRight, int x) {
        // max(1) avoids dividing by zero when textRight is not right of blocksLeft.
        int room = Math.max(1, textRight - blocksLeft);
        // The +1 rounds up past truncation, so the blocks half gets at least MIN_HALF. Capping at
        // 500 keeps least no larger than 1000 - least, since Math.clamp throws when min is greater
        // than max. For example, a room of 400 gives 201..799, and a room of 100 gives 500..500.
        int least = Math.min(500, MIN_HALF * 1000 / room + 1);
        // The long cast keeps the product from overflowing. A press left of the panel gives least.
        return Math.clamp((long) (x - blocksLeft) * 1000 / room, least, 1000 - least);
    }
}
