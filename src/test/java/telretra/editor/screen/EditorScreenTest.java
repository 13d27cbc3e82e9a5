/*
 * Drives the code editor screen through key and mouse events on the client and checks what it asks
 * of its actions. The helper opens an editor on one file with every language feature, in text or
 * blocks view. Its actions are a proxy that records each call into a shared list as the method
 * name followed by its single-line arguments. The first test covers running with F5, diagnostics,
 * the save chord and F9 breakpoints. The second covers block selection, delete, undo, copy and
 * paste, and the right-click menu in blocks view.
 */
package telretra.editor.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import telretra.common.automaton.VisualState;
import telretra.common.terminal.Marker;
import telretra.editor.model.MinerLink;
import telretra.editor.text.TextPosition;
import telretra.i18n.TelretraLocale;
import telretra.lang.profile.LanguageProfile;

/** The editor on the client stand-in, driven by its keys. */
class EditorScreenTest {

    /**
     * In zero-based rows, the dig call is row 2 and the say call is row 3, which the marker and
     * breakpoint checks below rely on.
     */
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

    /**
     * The flag picks whether the editor opens on blocks; the settings file sits in the temporary
     * directory, and the miner link gets fixed suppliers: an idle state, zeros and false.
     */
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
        // Sends the key, with scancode 0, to whatever screen the client shows now and returns
        // whether that screen handled it.
        return client.gui.screen().keyPressed(new KeyEvent(key, 0, modifiers));
    }

    @Test
    void runGoesToTheFirstErrorAndSendsOnceTheCodeCompiles() {
        EditorScreen editor = open(false);
        // A marker on row 3, column 4 is the start of the say call; with it present, F5 moves the
        // caret there instead of running.
        editor.setDiagnostics("main.c", List.of(new Marker(3, 4, 7, true, "E2001", "no such function")));
        assertTrue(key(GLFW.GLFW_KEY_F5, 0));
        assertEquals(new TextPosition(3, 4), editor.model().caret());
        // The one recorded call comes from opening the editor, so F5 sent no run while the error
        // marker stood.
        assertEquals(List.of("editorOpen true"), sent);

        editor.setDiagnostics("main.c", List.of());
        // Markers about another file never land on the open tab.
        editor.setDiagnostics("ok.h", List.of(new Marker(1, 8, 1, true, "E2004", "expected an expression")));
        // Clearing main.c's markers and then sending markers for another file leaves the open tab
        // with none.
        assertEquals(List.of(), editor.model().diagnostics());
        assertTrue(key(GLFW.GLFW_KEY_F5, 0));
        // With no markers left, F5 sends a run request for the open file.
        assertEquals("run main.c", sent.getLast());

        // The save chord saves what changed and compiles; F9 toggles a breakpoint on the caret's line.
        editor.model().type('x');
        assertTrue(key(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL));
        // Typing made the model dirty, so the chord records a save and then a compile, in that
        // order, and clears the dirty flag.
        assertEquals(List.of("save main.c", "compile main.c"), sent.subList(sent.size() - 2, sent.size()));
        assertFalse(editor.model().isDirty());
        assertTrue(key(GLFW.GLFW_KEY_F9, 0));
        // The caret is still on zero-based row 3 from the jump to the marker, and the toggle sends
        // 4.
        assertEquals("debug BREAKPOINT_TOGGLE main.c 4", sent.getLast());
    }

    @Test
    void theBlocksShowTheFileAndAnEditThroughThemChangesItsText() {
        EditorScreen editor = open(true);
        // The frame printed as text shows the say call as a block row reading say "hi" on a line
        // of its own.
        String shown = client.gui.frame(0, 0).print();
        assertTrue(shown.contains("\nsay \"hi\"\n"), shown);

        // Down selects the first block, then the next ones; Delete takes the selected call away.
        assertTrue(key(GLFW.GLFW_KEY_DOWN, 0));
        assertTrue(key(GLFW.GLFW_KEY_DOWN, 0));
        assertTrue(key(GLFW.GLFW_KEY_RIGHT, 0));
        assertTrue(key(GLFW.GLFW_KEY_DELETE, 0));
        // Two Downs, a Right and Delete remove the dig call together with its whole line, and
        // Ctrl+Z brings back the exact text.
        assertEquals(MAIN.replace("    bot_dig();\n", ""), editor.model().text());
        assertTrue(key(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL));
        assertEquals(MAIN, editor.model().text());

        // A copy of main below it; the context menu of its last block stays inside the panel, its last row too.
        assertTrue(key(GLFW.GLFW_KEY_C, GLFW.GLFW_MOD_CONTROL));
        assertTrue(key(GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL));
        // After the paste the last "return 0" row belongs to the copy; the right-click lands 4
        // pixels below that row's top.
        var last = client.gui.frame(0, 0).texts().stream().filter(text -> text.text().startsWith("return 0"))
                .reduce((first, next) -> next).orElseThrow();
        assertTrue(editor.mouseClicked(new MouseButtonEvent(last.x(), last.y() + 4, GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0),
                false));
        shown = client.gui.frame(0, 0).print();
        assertTrue(shown.contains("menu.show_c"), shown);
    }

    /** Actions that write down what the editor asks for: the method's name and its arguments but texts. */
    private EditorActions actions() {
        // The "terminal" method answers a fixed origin position so the editor has a terminal to
        // work with; every other method is recorded and returns null.
        return (EditorActions) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EditorActions.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("terminal")) {
                        return Optional.of(new BlockPos(0, 0, 0));
                    }
                    StringBuilder call = new StringBuilder(method.getName());
                    // For a method without parameters the proxy receives null for args, so the
                    // loop falls back to an empty array.
                    for (Object arg : args == null ? new Object[0] : args) {
                        // Leaving out arguments that contain a newline keeps whole file texts out
                        // of the record, so entries compare as short strings such as "save
                        // main.c".
                        if (!String.valueOf(arg).contains("\n")) {
                            call.append(' ').append(arg);
                        }
                    }
                    sent.add(call.toString());
                    return null;
                });
    }
}
