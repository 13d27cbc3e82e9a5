/*
 * Projects small C programs into block documents and checks how BlockLayout turns each row into
 * text from the CATALOG sentences and the library's Callee descriptions. It also checks how bodies
 * indent and fold, and what BlockNarration announces for a placed block.
 */
package telretra.editor.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import telretra.editor.model.Announcer;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.Palette;
import telretra.lang.blocks.Projector;
import telretra.lang.edit.LibraryIndexes;
import telretra.lang.libc.StandardHeaders;

class BlockLayoutTest {

    /** The few sentence patterns these blocks read with. */
    private static final Function<String, Optional<String>> CATALOG = key -> Optional.ofNullable(switch (key) {
        case "ui.telretra.blocks.sentence.while" -> "while {condition} do";
        case "ui.telretra.blocks.sentence.call_statement" -> "call {name}{callee} with {arguments}";
        case "ui.telretra.blocks.sentence.for" -> "for {init} while {condition}";
        case "ui.telretra.blocks.sentence.variable" -> "variable {declarators} of type {type}";
        case "ui.telretra.blocks.empty" -> "empty";
        // Any other key maps to null, which ofNullable turns into an empty Optional.
        default -> null;
    });

    @Test
    void rowsReadAsSentencesWithLibraryCallsInTheirOwnWords() {
        BlockDocument document = Projector.project("main.c",
                "#include <telretra/bot.h>\nint main(void) {\n    while (1) {\n        bot_say(\"hi\");\n        bot_dig();\n    }\n}\n",
                StandardHeaders::new);
        Function<String, Optional<Callee>> callees =
                Callee.library(Palette.standard(LibraryIndexes.standard()), LibraryIndexes.standard(), "en_us");
        // bot_say is described by its own sentence with one parameter named text.
        assertEquals(Optional.of(new Callee("say {text}", List.of("text"))), callees.apply("bot_say"));

        BlockLayout layout = new BlockLayout(document, CATALOG, callees, String::length, 10);
        List<BlockLayout.Placed> rows = layout.placed();
        List<String> texts = rows.stream().map(BlockLayout.Placed::text).toList();
        // The loop is row 2 and its two calls are rows 3 and 4, each filled from its sentence.
        assertEquals("while 1 do", texts.get(2));
        assertEquals(List.of("say \"hi\"", "dig"), texts.subList(3, 5));
        // A body sits one indent in from the block that holds it.
        assertEquals(rows.get(2).x() + 12, rows.get(3).x());

        // Folding the function leaves its first row.
        int before = rows.size();
        // Row 1 is the function; the loop and its two calls are the three rows that go.
        layout.toggleFold(1);
        assertEquals(before - 3, layout.placed().size());

        Announcer<String> said = new Announcer<>();
        BlockPath call = rows.get(3).path();
        // The translator stub joins the key to its first argument, so the announcement is the
        // narration key followed by the call's row text.
        BlockNarration.placed(said, (key, args) -> key + args[0], document, call, 1, CATALOG, callees);
        assertEquals(Optional.of("ui.telretra.editor.blocks.narration.placedsay \"hi\""), said.take());
    }

    @Test
    void aForLoopsDeclarationReadsAsAVariable() {
        BlockDocument document = Projector.project("main.c",
                "int main(void) {\n    for (int i = 0; i < 3; i++) {\n    }\n}\n", StandardHeaders::new);
        BlockLayout layout = new BlockLayout(document, CATALOG, name -> Optional.empty(), String::length, 10);
        // Row 0 is main and row 1 the loop. The loop's declaration is read through the variable
        // sentence and then set into the for sentence.
        assertEquals("for variable i = 0 of type int while i < 3", layout.placed().get(1).text());
    }
}
