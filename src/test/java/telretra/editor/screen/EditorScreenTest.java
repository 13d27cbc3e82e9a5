package telretra.editor.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import telretra.common.automaton.VisualState;
import telretra.common.debug.DebugOp;
import telretra.common.terminal.Marker;
import telretra.editor.model.FileOp;
import telretra.editor.model.MinerLink;
import telretra.editor.text.TextPosition;
import telretra.i18n.TelretraLocale;
import telretra.lang.profile.LanguageProfile;

/** The editor on the client stand-in, driven by its keys. */
class EditorScreenTest {

    private static final String MAIN = "#include <telretra/bot.h>\nint main(void) {\n    bot_dig();\n"
            + "    bot_say(\"hi\");\n    return 0;\n}\n";

    private final Minecraft client = Minecraft.getInstance();
    private final List<String> sent = new ArrayList<>();

    @TempDir
    Path dir;

    @AfterEach
    void close() {
        client.gui.setScreen(null);
    }

    private EditorScreen open(boolean blocks) {
        LanguageProfile profile = LanguageProfile.everything();
        Map<String, String> files = Map.of("main.c", MAIN);
        EditorScreen editor = new EditorScreen("main.c", files, profile, TelretraLocale.EN_US,
                new WorkspaceCompletions("main.c", files, profile), actions(),
                new MinerLink(true, false, () -> VisualState.IDLE, () -> 0, () -> false, () -> 0),
                dir.resolve("telretra-editor.properties"), "novice", blocks);
        client.gui.setScreen(editor);
        return editor;
    }

    private boolean key(int key, int modifiers) {
        return client.gui.screen().keyPressed(new KeyEvent(key, 0, modifiers));
    }

    @Test
    void runGoesToTheFirstErrorAndSendsOnceTheCodeCompiles() {
        EditorScreen editor = open(false);
        editor.setDiagnostics(List.of(new Marker(3, 4, 7, true, "E2001", "no such function")));
        assertTrue(key(GLFW.GLFW_KEY_F5, 0));
        assertEquals(new TextPosition(3, 4), editor.model().caret());
        assertEquals(List.of("editor open"), sent);

        editor.setDiagnostics(List.of());
        assertTrue(key(GLFW.GLFW_KEY_F5, 0));
        assertEquals("run main.c", sent.getLast());

        // The save chord saves what changed and compiles; F9 toggles a breakpoint on the caret's line.
        editor.model().type('x');
        assertTrue(key(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL));
        assertEquals(List.of("save main.c", "compile main.c"), sent.subList(sent.size() - 2, sent.size()));
        assertFalse(editor.model().isDirty());
        assertTrue(key(GLFW.GLFW_KEY_F9, 0));
        assertEquals("debug BREAKPOINT_TOGGLE 4", sent.getLast());
    }

    @Test
    void theBlocksShowTheFileAndAnEditThroughThemChangesItsText() {
        EditorScreen editor = open(true);
        String shown = client.gui.frame(0, 0).print();
        assertTrue(shown.contains("\nsay \"hi\"\n"), shown);

        // Down selects the first block, then the next ones; Delete takes the selected call away.
        assertTrue(key(GLFW.GLFW_KEY_DOWN, 0));
        assertTrue(key(GLFW.GLFW_KEY_DOWN, 0));
        assertTrue(key(GLFW.GLFW_KEY_RIGHT, 0));
        assertTrue(key(GLFW.GLFW_KEY_DELETE, 0));
        assertEquals(MAIN.replace("    bot_dig();\n", ""), editor.model().text());
        assertTrue(key(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL));
        assertEquals(MAIN, editor.model().text());
    }

    private EditorActions actions() {
        return new EditorActions() {
            @Override
            public void openCodex(String code) {
                sent.add("codex " + code);
            }

            @Override
            public void openCodexSheet(String docKey) {
                sent.add("sheet " + docKey);
            }

            @Override
            public Optional<BlockPos> terminal() {
                return Optional.of(new BlockPos(0, 0, 0));
            }

            @Override
            public void openSkillTree() {
                sent.add("skills");
            }

            @Override
            public void save(String path, String text) {
                sent.add("save " + path);
            }

            @Override
            public void compile(String path, String text) {
                sent.add("compile " + path);
            }

            @Override
            public void run(String path, String text) {
                sent.add("run " + path);
            }

            @Override
            public void stop() {
                sent.add("stop");
            }

            @Override
            public void pause() {
                sent.add("pause");
            }

            @Override
            public void resume() {
                sent.add("resume");
            }

            @Override
            public void step() {
                sent.add("step");
            }

            @Override
            public void reset() {
                sent.add("reset");
            }

            @Override
            public void input(String line) {
                sent.add("input " + line);
            }

            @Override
            public void revealHint() {
                sent.add("hint");
            }

            @Override
            public void debug(DebugOp op, String path, int line1) {
                sent.add("debug " + op + " " + line1);
            }

            @Override
            public void fileOperation(FileOp op, String path, String target) {
                sent.add("file " + op + " " + path);
            }

            @Override
            public void backupOnDisk(String path) {
                sent.add("backup " + path);
            }

            @Override
            public void editorOpen(boolean open) {
                sent.add(open ? "editor open" : "editor closed");
            }
        };
    }
}
