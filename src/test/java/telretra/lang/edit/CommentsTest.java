/*
 * Checks that Comments.scan finds line and block comments while skipping markers inside literals.
 * It also checks where contains counts a cursor as inside a comment.
 */
package telretra.lang.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommentsTest {

    private static List<String> texts(String text) {
        Comments comments = Comments.scan(text);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < comments.size(); i++) {
            found.add(text.substring(comments.start(i), comments.end(i)));
        }
        return found;
    }

    @Test
    void commentsOutsideLiteralsEndWhereTheyClose() {
        assertEquals(List.of("// a", "/* b */"), texts("x; // a\ny /* b */ z"));
        // A backslash before the newline carries the line comment on to the next line.
        assertEquals(List.of("// c \\\n d"), texts("// c \\\n d\ne"));
        // The slashes inside the string, the '/' character and the quote in 1'000 open no comment,
        // and no literal that would swallow the real one.
        assertEquals(List.of("// e"), texts("s = \"// no\"; c = '/'; n = 1'000; // e"));
        // An unclosed block comment runs to the end of the text.
        assertEquals(List.of("/* open"), texts("a /* open"));
    }

    @Test
    void aCursorIsInsideAfterTheStartAndAtTheEndOnlyOfCommentsThatRunOn() {
        String text = "/* b */ x // l\n";
        Comments comments = Comments.scan(text);
        // Offset 0 is the block's start and 7 its end, and both count as outside. The line comment
        // still holds its closing newline's offset, but not the text's end.
        assertFalse(comments.contains(0));
        assertTrue(comments.contains(1));
        assertFalse(comments.contains(7));
        assertTrue(comments.contains(text.indexOf('\n')));
        assertFalse(comments.contains(text.length()));
    }
}
