/*
 * Checks the static key decoding for the editor. It maps GLFW key codes to save, debugger steps,
 * the slow toggle, editing commands, history, file chords and tab steps. It also replaces a key by
 * the one whose letter the layout actually prints. Some decoders take a boolean flag beside the
 * key, and others take GLFW modifier bits.
 */
package telretra.editor.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import telretra.editor.model.FileOp;
import telretra.editor.model.KeyCommand;

class KeyDecoderTest {

    @Test
    void theDebuggerAndEditingChordsDecodeOnAnyLayout() {
        // S without the flag is not taken as save.
        assertFalse(KeyDecoder.isSave(GLFW.GLFW_KEY_S, false));
        assertEquals(Optional.of("step_over"), KeyDecoder.debuggerKey(GLFW.GLFW_KEY_F10, false));
        assertEquals(Optional.of("step_into"), KeyDecoder.debuggerKey(GLFW.GLFW_KEY_F11, false));
        // The flag turns F11 from step into to step out.
        assertEquals(Optional.of("step_out"), KeyDecoder.debuggerKey(GLFW.GLFW_KEY_F11, true));
        assertTrue(KeyDecoder.isSlowToggle(GLFW.GLFW_KEY_P, true));

        // On AZERTY the key in QWERTY's A place prints Q: Ctrl on it is Ctrl+Q, not select-all.
        assertEquals(GLFW.GLFW_KEY_Q, KeyDecoder.layoutKey(GLFW.GLFW_KEY_A, "q"));
        assertEquals(GLFW.GLFW_KEY_F5, KeyDecoder.layoutKey(GLFW.GLFW_KEY_F5, null));
        // Ctrl and Alt held together count as AltGr.
        assertTrue(KeyDecoder.isAltGr(GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_ALT));

        assertEquals(Optional.of(KeyCommand.UNDO), KeyDecoder.decode(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL));
        assertEquals(Optional.of(KeyCommand.REDO),
                KeyDecoder.decode(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SHIFT));
        assertEquals(Optional.of(KeyCommand.UNINDENT), KeyDecoder.decode(GLFW.GLFW_KEY_TAB, GLFW.GLFW_MOD_SHIFT));
        assertEquals(Optional.of(KeyCommand.CARET_BELOW), KeyDecoder.decode(GLFW.GLFW_KEY_DOWN, GLFW.GLFW_MOD_ALT));
        // Ctrl+C is not a history chord, so history answers empty for it.
        assertEquals(Optional.empty(), KeyDecoder.history(GLFW.GLFW_KEY_C, GLFW.GLFW_MOD_CONTROL));
        assertEquals(Optional.of(FileOp.RENAME),
                KeyDecoder.fileChord(GLFW.GLFW_KEY_R, GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SHIFT));
        // Ctrl+Shift+Tab steps one tab back.
        assertEquals(-1, KeyDecoder.tabStep(GLFW.GLFW_KEY_TAB, GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SHIFT));
    }
}
