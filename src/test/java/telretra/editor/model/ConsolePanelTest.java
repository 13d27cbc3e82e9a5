/*
 * Checks the console's line buffer. Output chunks join until a newline, stderr lines can be taken
 * apart, submitted input shows as a line, and read walks back from the bottom while scrolling the
 * visible window. Once more than MAX_LINES lines arrive, the buffer holds exactly MAX_LINES.
 */
package telretra.editor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import telretra.editor.model.ConsolePanel.Kind;
import telretra.editor.model.ConsolePanel.Line;

class ConsolePanelTest {

    @Test
    void outputJoinsIntoLinesAndTheCursorReadsBack() {
        ConsolePanel console = new ConsolePanel();
        console.append("hel", false);
        console.append("lo\nwor", false);
        // True marks stderr. The unfinished stdout text wor is closed as its own line before oops
        // starts.
        console.append("oops\n", true);
        console.submit("42");
        assertEquals(List.of(new Line("hello", Kind.STDOUT), new Line("wor", Kind.STDOUT),
                new Line("oops", Kind.STDERR), new Line("42", Kind.STDIN)), console.visible(10));
        // takeStderr hands over the stderr lines once and then finds none, while visible still
        // lists them.
        assertEquals(List.of(new Line("oops", Kind.STDERR)), console.takeStderr());
        assertEquals(List.of(), console.takeStderr());

        // awaiting answers true for the first call and false for the repeat.
        assertTrue(console.awaiting(true));
        assertFalse(console.awaiting(true));
        assertTrue(console.inputEnabled());

        // Reading back past the two shown lines scrolls them.
        assertEquals(Optional.of(new Line("oops", Kind.STDERR)), console.read(1, 2));
        // Each read(1, 2) steps one line further up with a window of two. The second step lands on
        // wor, and the window then starts there.
        assertEquals(Optional.of(new Line("wor", Kind.STDOUT)), console.read(1, 2));
        assertEquals(List.of(new Line("wor", Kind.STDOUT), new Line("oops", Kind.STDERR)), console.visible(2));
        // A step of 5 up from wor runs past the top and gives the first line, hello.
        assertEquals(Optional.of(new Line("hello", Kind.STDOUT)), console.read(5, 2));

        for (int i = 0; i < ConsolePanel.MAX_LINES; i++) {
            console.append("x\n", false);
        }
        // A negative step reads downward, toward the newest lines, which are all x after the
        // flood.
        assertEquals(Optional.of(new Line("x", Kind.STDOUT)), console.read(-9, 2));
        assertEquals(ConsolePanel.MAX_LINES, console.visible(Integer.MAX_VALUE).size());
    }
}
