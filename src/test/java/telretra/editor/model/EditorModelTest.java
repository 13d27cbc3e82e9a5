/*
 * Exercises the editor model on a single-file workspace: multi-caret typing, undo and redo
 * grouping, find and replace, snippet, statement and paste insertion, completion, signature help,
 * go-to-definition, folding, and highlighting of locked words. Each model is built by model from
 * text and a language profile. The workspace holds only main.c with that text, so completions and
 * definitions see the same file as the buffer.
 */
package telretra.editor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import telretra.common.terminal.TextImport;
import telretra.editor.screen.WorkspaceCompletions;
import telretra.editor.text.TextPosition;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;

class EditorModelTest {

    /**
     * Defaults to LanguageProfile.everything(); the locked-word test passes a narrower profile
     * instead.
     */
    private static EditorModel model(String text) {
        return model(text, LanguageProfile.everything());
    }

    private static EditorModel model(String text, LanguageProfile profile) {
        // The workspace and the model get the same text and path, so completion and definition
        // lookups match the buffer at the start.
        WorkspaceCompletions workspace = new WorkspaceCompletions("main.c", Map.of("main.c", text), profile);
        return new EditorModel(text, workspace.forFile("main.c"), LockedWords.of(profile), "main.c");
    }

    /**
     * Feeds text one character at a time through type, the same path as keystrokes, so the whole
     * run is grouped as typing.
     */
    private static void type(EditorModel model, String text) {
        text.chars().forEach(c -> model.type((char) c));
    }

    @Test
    void typingAndAMultiCaretEditUndoAndRedoInSteps() {
        EditorModel model = model("a\nb\nc\n");
        // The caret goes after the a on row 0. Each CARET_BELOW adds a caret at column 1 on the
        // next row, giving three carets.
        model.moveCaret(new TextPosition(0, 1), false);
        model.apply(KeyCommand.CARET_BELOW, false);
        model.apply(KeyCommand.CARET_BELOW, false);
        // caretColumns(2) lists the caret columns on row 2, where the third caret sits.
        assertEquals(List.of(1), model.caretColumns(2));
        type(model, " = 1;");
        // Every caret received the same characters, so each row gains " = 1;".
        assertEquals("a = 1;\nb = 1;\nc = 1;\n", model.text());
        assertTrue(model.isDirty());

        // The typed run is one step.
        model.apply(KeyCommand.UNDO, false);
        assertEquals("a\nb\nc\n", model.text());
        model.apply(KeyCommand.REDO, false);
        assertEquals("a = 1;\nb = 1;\nc = 1;\n", model.text());
        // ESCAPE drops the extra carets and leaves one.
        model.apply(KeyCommand.ESCAPE, false);
        assertFalse(model.hasExtraCarets());

        // Enter between braces opens an indented line and puts the brace below.
        EditorModel braces = model("void f() {}");
        // Column 10 of "void f() {}" lies between the two braces.
        braces.moveCaret(new TextPosition(0, 10), false);
        braces.apply(KeyCommand.ENTER, false);
        type(braces, "x();");
        // The new line is indented by four spaces, and the closing brace moves to its own row.
        assertEquals("void f() {\n    x();\n}", braces.text());
        // Backspace removes the semicolon. The three UNDOs then take back the backspace, the typed
        // x(), and the Enter, reaching the original text, so isDirty turns false again.
        braces.apply(KeyCommand.BACKSPACE, false);
        braces.apply(KeyCommand.UNDO, false);
        braces.apply(KeyCommand.UNDO, false);
        braces.apply(KeyCommand.UNDO, false);
        assertEquals("void f() {}", braces.text());
        assertFalse(braces.isDirty());
    }

    @Test
    void findReplaceAndReplaceAll() {
        EditorModel model = model("x = x + 1;\nx++;\n");
        // The three matches are the two x in the first line and the one in x++.
        assertEquals(3, model.find("x").size());
        // findNext selects the first match, which spans offsets 0 to 1.
        model.findNext();
        assertEquals(Optional.of(new EditorModel.Selection(0, 1)), model.selection());

        // One replace takes the selected match and selects the next.
        assertEquals(1, model.replace("x", "y", false));
        assertEquals("y = x + 1;\nx++;\n", model.text());
        // The next x sat at offset 4 before the replace and still does, because y is as long as x.
        assertEquals(Optional.of(new EditorModel.Selection(4, 5)), model.selection());

        // Replace all changes the two remaining x and returns that count. A single UNDO below
        // restores both at once.
        assertEquals(2, model.replace("x", "count", true));
        assertEquals("y = count + 1;\ncount++;\n", model.text());
        model.apply(KeyCommand.UNDO, false);
        assertEquals("y = x + 1;\nx++;\n", model.text());
    }

    @Test
    void snippetsAndPastedTextComeInAtTheCaret() {
        EditorModel model = model("int main(void) {\n    bot_say(\"hi\");\n}\n");
        // The caret goes on the bot_say line at its indentation, column 4.
        model.moveCaret(new TextPosition(1, 4), false);
        // A statement goes below a line that holds code, at its indentation.
        assertEquals(Optional.empty(), model.insertStatement("bot_dig($0);"));
        assertEquals("int main(void) {\n    bot_say(\"hi\");\n    bot_dig();\n}\n", model.text());
        // The empty result goes with a successful insert. The $0 marker becomes the caret: four
        // spaces plus "bot_dig(" gives column 12.
        assertEquals(new TextPosition(2, 12), model.caret());

        // A line break keeps the caret line's indentation, a tab adds a step, $0 takes the caret.
        model.apply(KeyCommand.END, false);
        model.apply(KeyCommand.ENTER, false);
        // END then ENTER opens row 3 at four spaces. The snippet's tab adds four more, so $0 puts
        // the caret at column 8 on row 4.
        model.insertSnippet("while (1) {\n\t$0\n}");
        assertEquals("    while (1) {\n        \n    }", model.buffer().line(3) + "\n" + model.buffer().line(4)
                + "\n" + model.buffer().line(5));
        assertEquals(new TextPosition(4, 8), model.caret());

        // A top-level snippet goes before the function the caret is in.
        model.insertTopLevel("void turn(void) {\n\tbot_turn_left();\n}");
        // The function lands at row 0, above main, and its tab indentation becomes four spaces.
        assertEquals("void turn(void) {", model.buffer().line(0));
        assertEquals("    bot_turn_left();", model.buffer().line(1));

        // Text holding a NUL character is refused with the key import.binary, and the buffer stays
        // unchanged.
        String before = model.text();
        Optional<TextImport.Refused> refused = model.paste("a\0b");
        assertEquals("import.binary", refused.orElseThrow().key());
        assertEquals(before, model.text());
    }

    @Test
    void completionSignatureDefinitionAndFoldsAskTheWorkspace() {
        // Row 3 ends with the prefix cou and row 4 holds an open bot_say call, which gives both
        // completion and signature help something to work on.
        String text = "#include <telretra/bot.h>\nint counter = 0;\nint main(void) {\n    cou\n    bot_say(\n"
                + "    return 0;\n}\n";
        EditorModel model = model(text);
        // Column 7 on row 3 is just after cou.
        model.moveCaret(new TextPosition(3, 7), false);
        model.apply(KeyCommand.COMPLETE, false);
        assertTrue(model.completion().orElseThrow().list().labels().contains("counter"));
        // DOWN moves the completion selection until counter is picked. ENTER then accepts it
        // instead of breaking the line, and the popup closes.
        while (!model.completion().orElseThrow().selectedItem().label().equals("counter")) {
            model.apply(KeyCommand.DOWN, false);
        }
        model.apply(KeyCommand.ENTER, false);
        assertEquals("    counter", model.buffer().line(3));
        assertFalse(model.hasPopup());

        // Column 12 on row 4 is inside bot_say(, so signature help finds bot_say.
        model.moveCaret(new TextPosition(4, 12), false);
        assertTrue(model.signature().orElseThrow().signature().label().contains("bot_say"));
        // After the call is renamed to an unknown function, no signature is found and
        // signatureMissing turns true.
        model.replaceAll(model.text().replace("bot_say(", "nowhere("));
        model.moveCaret(new TextPosition(4, 12), false);
        assertTrue(model.signature().isEmpty());
        assertTrue(model.signatureMissing());

        // A definition in the same file takes the caret there; a fold hides a body until the caret goes in.
        EditorModel valid = model("int counter = 0;\nint main(void) {\n    counter++;\n    return counter;\n}\n");
        // Position (2, 6) is on counter in counter++. Its definition is in main.c at row 0, column
        // 4, and the caret moves there.
        assertEquals("main.c", valid.goToDefinition(new TextPosition(2, 6)).orElseThrow().path());
        assertEquals(new TextPosition(0, 4), valid.caret());
        // refreshFolds runs before any fold query.
        valid.refreshFolds();
        assertTrue(valid.folds().isFoldable(1));
        valid.toggleFold(1);
        // Folding main at row 1 hides rows 2 to 4, the body and its closing brace. Rows 0 and 1
        // and the empty last row 5 stay visible.
        assertEquals(List.of(0, 1, 5), valid.visibleLines());
        // Moving the caret onto hidden row 3 unfolds the body again.
        valid.moveCaret(new TextPosition(3, 0), false);
        assertFalse(valid.folds().isFolded(1));
    }

    @Test
    void lockedWordsAreMarkedAndSayWhatUnlocksThem() {
        // Under ACT1_CH1, the first styled span on the while line is marked LOCKED.
        EditorModel model = model("int main(void) {\n    while (1) { bot_dig(); }\n}\n", Profiles.ACT1_CH1);
        List<Highlighter.Style> styles = new ArrayList<>();
        model.spansOnLine(1).forEach(span -> styles.add(span.style()));
        assertEquals(Highlighter.Style.LOCKED, styles.getFirst());
        LockedWords.Unlock unlock = model.locked().unlockOf("while").orElseThrow();
        // The unlock hint for while is a key under the editor's locked prefix, while bot_dig has
        // no unlock under this profile.
        assertTrue(unlock.key().startsWith("ui.telretra.editor.locked."), unlock.key());
        assertTrue(model.locked().unlockOf("bot_dig").isEmpty());
        // highlight works on bare text. An include, a quoted header, a block comment spanning a
        // line break and a stray @ give these four styles in order.
        assertEquals(List.of(Highlighter.Style.PREPROCESSOR, Highlighter.Style.STRING, Highlighter.Style.COMMENT,
                Highlighter.Style.ERROR), Highlighter.highlight("#include \"a.h\" /* open\n */ @").stream()
                .map(Highlighter.StyledSpan::style).toList());
    }
}
