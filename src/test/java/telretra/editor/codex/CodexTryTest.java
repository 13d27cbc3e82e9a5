/*
 * Checks that a codex page's closing code example can be run from the page model, and that a
 * direct run ends either as Done or as Failed with one failure kind. The page model comes from the
 * built-in pack, with titles rendered through the English catalogue. CodexTry.start takes the
 * model and an executor. With Runnable::run as the executor, the test reads state() right away and
 * expects the run to have finished.
 */
package telretra.editor.codex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import telretra.content.ContentId;
import telretra.content.pack.ContentPack;
import telretra.content.pack.TestPacks;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;

class CodexTryTest {

    private static final ContentPack PACK = TestPacks.builtin();
    private static final Messages MESSAGES =
            new Messages(TelretraLocale.EN_US, List.of(PACK.catalogue(TelretraLocale.EN_US)));
    /**
     * A key with no catalogue entry renders as its own value, so a missing message still yields
     * text to compare.
     */
    private static final Function<MessageKey, String> RENDER = key -> MESSAGES.format(key).orElse(key.value());

    @Test
    void anEntrysExampleRunsAndPrintsWhatThePageExpects() {
        CodexModel loops = CodexModel.of(PACK.codexEntries().get(ContentId.parse("telretra:basics/loops")), PACK,
                TelretraLocale.EN_US, RENDER);
        assertEquals("Loops", loops.title());
        // The example closes the page as code.
        assertInstanceOf(CodexMarkdown.Code.class, loops.body().getLast());
        assertEquals(List.of("Bots", "Pointers"), loops.related());

        CodexTry run = CodexTry.start(loops, Runnable::run);
        // Done pairs a flag with the captured output: the loop example prints 1, 2 and 3 on
        // separate lines, and the flag is true.
        assertEquals(new CodexTry.Done(true, "1\n2\n3\n"), run.state());
    }

    @Test
    void aRunThatGivesNoOutputSaysWhy() {
        // The second argument is the expected output. Printing 2 against an expected 1 still
        // finishes as Done, with the flag false and the real output kept.
        assertEquals(new CodexTry.Done(false, "2\n"), CodexTry.run(
                "#include <stdio.h>\nint main(void) { printf(\"%d\\n\", 2); return 0; }\n", "1\n"));
        // An undeclared name stops the run at compile time; the expectation is null because no
        // output can follow.
        assertEquals(new CodexTry.Failed(CodexTry.Failure.COMPILE), CodexTry.run("int main(void) { return x; }\n", null));
        // A program calling a bot action is refused as a failure kind of its own, apart from a
        // compile error.
        assertEquals(new CodexTry.Failed(CodexTry.Failure.REFUSED),
                CodexTry.run("#include <telretra/bot.h>\nint main(void) { bot_dig(); return 0; }\n", null));
        // An endless loop comes back as UNFINISHED rather than blocking the test.
        assertEquals(new CodexTry.Failed(CodexTry.Failure.UNFINISHED), CodexTry.run("int main(void) { for (;;) { } }\n", null));
        // The UNFINISHED kind maps to its lower-case name under the codex try key prefix.
        assertEquals("ui.telretra.codex.try.unfinished", CodexModel.failedKey(CodexTry.Failure.UNFINISHED));
    }
}
