package telretra.compat.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConsoleLayoutTest {

    @Test
    void linesRunDownTheBlockAndStayOnIt() {
        assertEquals(ConsoleLayout.TOP, ConsoleLayout.height(0, 1));
        // With room to spare, lines sit exactly one LINE apart.
        assertEquals(ConsoleLayout.TOP - ConsoleLayout.LINE, ConsoleLayout.height(1, 3), 1e-9);
        // Too many lines for a tag's spacing are squeezed between the top and the bottom.
        assertEquals(ConsoleLayout.BOTTOM, ConsoleLayout.height(9, 10), 1e-9);
        // Heights strictly fall, so lines never overlap or swap.
        for (int i = 1; i < 10; i++) {
            assertTrue(ConsoleLayout.height(i, 10) < ConsoleLayout.height(i - 1, 10));
        }
    }
}
