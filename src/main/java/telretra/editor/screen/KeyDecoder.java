/*
 * Turns GLFW key codes and modifier bits into the editor's actions and builds the shortcut sheet
 * that lists them. Function keys and single chords each get a small predicate, file chords map to
 * a FileOp, and tab and font chords map to a signed step. decode maps the remaining editing keys
 * to a KeyCommand and checks undo and redo through history first. layoutKey lets a chord follow
 * the letter printed on the key, and sheet turns chord names into rows whose message keys share
 * one prefix.
 */
package telretra.editor.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import telretra.editor.model.FileOp;
import telretra.editor.model.KeyCommand;

/** The editor's keys: which key or chord does what, and the shortcut sheet that lists them. */
final class KeyDecoder {

    /** One sheet row: the chord as written, and the key of what it does. */
    record Shortcut(String chord, String messageKey) {}

    /**
     * Prefix of every sheet row's message key; row appends the name, so "save" becomes
     * "ui.telretra.editor.key.save".
     */
    private static final String SHEET_KEY = "ui.telretra.editor.key.";

    /**
     * Only static methods are used, so instances are never made.
     */
    private KeyDecoder() {
    }

    /**
     * The key a layout's letter or digit stands for, so a chord names the letter printed on the
     * key whatever the layout; any other key stays as it is.
     */
    static int layoutKey(int key, @Nullable String layoutName) {
        // Without a one-char layout name there is no printed letter to follow, so the raw key
        // stands.
        if (layoutName == null || layoutName.length() != 1) {
            return key;
        }
        // Lowercasing lets "Q" and "q" give the same key; GLFW numbers A to Z and 0 to 9
        // consecutively, so "q" gives GLFW_KEY_A + 16, which is GLFW_KEY_Q.
        char c = Character.toLowerCase(layoutName.charAt(0));
        if (c >= 'a' && c <= 'z') {
            return GLFW.GLFW_KEY_A + (c - 'a');
        }
        if (c >= '0' && c <= '9') {
            return GLFW.GLFW_KEY_0 + (c - '0');
        }
        return key;
    }

    /** Control and Alt together, which is how AltGr arrives: a character is being typed. */
    static boolean isAltGr(int mods) {
        // Both bits must be set; Ctrl alone or Alt alone gives false.
        return (mods & GLFW.GLFW_MOD_CONTROL) != 0 && (mods & GLFW.GLFW_MOD_ALT) != 0;
    }

    static boolean isHelp(int key) {
        return key == GLFW.GLFW_KEY_F1;
    }

    static boolean isPalette(int key) {
        return key == GLFW.GLFW_KEY_F4;
    }

    static boolean isRun(int key) {
        return key == GLFW.GLFW_KEY_F5;
    }

    static boolean isFocusCycle(int key) {
        return key == GLFW.GLFW_KEY_F6;
    }

    static boolean isBoxToggle(int key) {
        return key == GLFW.GLFW_KEY_F7;
    }

    /**
     * The debugger verb of a key, named as its sheet row: F9 toggles a breakpoint, F10 steps
     * over, F11 steps into and Shift+F11 out.
     */
    static Optional<String> debuggerKey(int key, boolean shift) {
        // The switch yields null for any other key, which ofNullable turns into an empty result;
        // shift changes only F11.
        return Optional.ofNullable(switch (key) {
            case GLFW.GLFW_KEY_F9 -> "breakpoint";
            case GLFW.GLFW_KEY_F10 -> "step_over";
            case GLFW.GLFW_KEY_F11 -> shift ? "step_out" : "step_into";
            default -> null;
        });
    }

    /**
     * Only the Control flag is checked, so Ctrl+Shift+P also counts; the other Ctrl predicates
     * below work the same way.
     */
    static boolean isSlowToggle(int key, boolean ctrl) {
        return ctrl && key == GLFW.GLFW_KEY_P;
    }

    static boolean isViewCycle(int key, boolean ctrl) {
        return ctrl && key == GLFW.GLFW_KEY_B;
    }

    /** The save chord, which also compiles. */
    static boolean isSave(int key, boolean ctrl) {
        return ctrl && key == GLFW.GLFW_KEY_S;
    }

    static boolean isPanelToggle(int key, boolean ctrl) {
        return ctrl && key == GLFW.GLFW_KEY_E;
    }

    static boolean isConsoleToggle(int key, boolean ctrl) {
        return ctrl && key == GLFW.GLFW_KEY_O;
    }

    /** One step larger or smaller text, or {@code 0}. */
    static int fontStep(int key, boolean ctrl) {
        // The result can be passed as the step to EditorSettings.stepFontScale, which clamps at
        // the ends of FONT_SCALES, so repeated presses stop at 0.75 or 2.
        if (!ctrl) {
            return 0;
        }
        return switch (key) {
            case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> 1;
            case GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT -> -1;
            default -> 0;
        };
    }

    static Optional<FileOp> fileChord(int key, int mods) {
        boolean ctrl = (mods & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;
        // Ctrl and Shift are both required, and Alt is not checked, so Ctrl+Shift+Alt+N still
        // gives CREATE.
        if (!ctrl || !shift) {
            return Optional.empty();
        }
        return Optional.ofNullable(switch (key) {
            case GLFW.GLFW_KEY_N -> FileOp.CREATE;
            case GLFW.GLFW_KEY_R -> FileOp.RENAME;
            case GLFW.GLFW_KEY_D -> FileOp.DELETE;
            default -> null;
        });
    }

    /** The tab to move to: {@code 1} next, {@code -1} previous, {@code 0} none. */
    static int tabStep(int key, int mods) {
        // Ctrl+Tab gives 1 and Ctrl+Shift+Tab -1; the page keys ignore Shift.
        if ((mods & GLFW.GLFW_MOD_CONTROL) == 0) {
            return 0;
        }
        boolean shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;
        return switch (key) {
            case GLFW.GLFW_KEY_TAB -> shift ? -1 : 1;
            case GLFW.GLFW_KEY_PAGE_DOWN -> 1;
            case GLFW.GLFW_KEY_PAGE_UP -> -1;
            default -> 0;
        };
    }

    static boolean isDefinition(int key, int mods) {
        // The modifiers are not read, so F12 counts with any modifiers held.
        return key == GLFW.GLFW_KEY_F12;
    }

    /** The editing command of a key, for the code and the blocks. */
    static Optional<KeyCommand> decode(int key, int mods) {
        boolean ctrl = (mods & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;
        boolean alt = (mods & GLFW.GLFW_MOD_ALT) != 0;
        // History comes first because the Ctrl switch below has no Z or Y case; this is also how
        // Ctrl+Shift+Z reaches REDO.
        Optional<KeyCommand> history = history(key, mods);
        if (history.isPresent()) {
            return history;
        }
        // This branch returns even when it finds nothing, so a Ctrl chord never falls through to
        // the plain keys: Ctrl+Backspace gives empty, and Ctrl+Page Up is left to tabStep. Ctrl is
        // checked before Alt, so Ctrl+Alt+A gives SELECT_ALL here.
        if (ctrl) {
            return Optional.ofNullable(switch (key) {
                case GLFW.GLFW_KEY_LEFT -> KeyCommand.WORD_LEFT;
                case GLFW.GLFW_KEY_RIGHT -> KeyCommand.WORD_RIGHT;
                case GLFW.GLFW_KEY_HOME -> KeyCommand.DOCUMENT_START;
                case GLFW.GLFW_KEY_END -> KeyCommand.DOCUMENT_END;
                case GLFW.GLFW_KEY_A -> KeyCommand.SELECT_ALL;
                case GLFW.GLFW_KEY_C -> KeyCommand.COPY;
                case GLFW.GLFW_KEY_X -> KeyCommand.CUT;
                case GLFW.GLFW_KEY_V -> KeyCommand.PASTE;
                case GLFW.GLFW_KEY_F -> KeyCommand.FIND;
                case GLFW.GLFW_KEY_H -> KeyCommand.REPLACE;
                case GLFW.GLFW_KEY_SPACE -> KeyCommand.COMPLETE;
                case GLFW.GLFW_KEY_SLASH -> KeyCommand.COMMENT;
                case GLFW.GLFW_KEY_M -> KeyCommand.FOLD;
                default -> null;
            });
        }
        // With Alt and without Ctrl, only Up and Down add a caret; any other Alt key gives empty.
        if (alt) {
            return Optional.ofNullable(switch (key) {
                case GLFW.GLFW_KEY_UP -> KeyCommand.CARET_ABOVE;
                case GLFW.GLFW_KEY_DOWN -> KeyCommand.CARET_BELOW;
                default -> null;
            });
        }
        // With neither Ctrl nor Alt, Shift changes only Tab, which unindents.
        return Optional.ofNullable(switch (key) {
            case GLFW.GLFW_KEY_LEFT -> KeyCommand.LEFT;
            case GLFW.GLFW_KEY_RIGHT -> KeyCommand.RIGHT;
            case GLFW.GLFW_KEY_UP -> KeyCommand.UP;
            case GLFW.GLFW_KEY_DOWN -> KeyCommand.DOWN;
            case GLFW.GLFW_KEY_HOME -> KeyCommand.HOME;
            case GLFW.GLFW_KEY_END -> KeyCommand.END;
            case GLFW.GLFW_KEY_PAGE_UP -> KeyCommand.PAGE_UP;
            case GLFW.GLFW_KEY_PAGE_DOWN -> KeyCommand.PAGE_DOWN;
            case GLFW.GLFW_KEY_BACKSPACE -> KeyCommand.BACKSPACE;
            case GLFW.GLFW_KEY_DELETE -> KeyCommand.DELETE;
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> KeyCommand.ENTER;
            case GLFW.GLFW_KEY_TAB -> shift ? KeyCommand.UNINDENT : KeyCommand.TAB;
            case GLFW.GLFW_KEY_ESCAPE -> KeyCommand.ESCAPE;
            default -> null;
        });
    }

    /** Undo and redo alone, which act wherever the keyboard is. */
    static Optional<KeyCommand> history(int key, int mods) {
        // Without Ctrl there is no undo or redo; Y redoes with or without Shift.
        if ((mods & GLFW.GLFW_MOD_CONTROL) == 0) {
            return Optional.empty();
        }
        boolean shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;
        return switch (key) {
            case GLFW.GLFW_KEY_Z -> Optional.of(shift ? KeyCommand.REDO : KeyCommand.UNDO);
            case GLFW.GLFW_KEY_Y -> Optional.of(KeyCommand.REDO);
            default -> Optional.empty();
        };
    }

    /** The shortcut sheet, page by page as the screen cuts it; the blocks rows only with blocks. */
    static List<Shortcut> sheet(boolean blocksEnabled) {
        // List.of is immutable, so it is copied into an ArrayList that can take the blocks rows.
        List<Shortcut> rows = new ArrayList<>(List.of(
                row("F1", "help"),
                row("Ctrl+S", "save"),
                row("F5", "run"),
                row("F4", "palette"),
                row("Ctrl+Space", "complete"),
                row("F12", "definition"),
                row("Ctrl+F", "find"),
                row("Ctrl+H", "replace"),
                row("Ctrl+Z", "undo"),
                row("Ctrl+Y", "redo"),
                row("Ctrl+/", "comment"),
                row("Ctrl+M", "fold"),
                row("Alt+Up/Down", "caret"),
                row("Ctrl+Shift+N", "new_file"),
                row("Ctrl+Shift+R", "rename_file"),
                row("Ctrl+Shift+D", "delete_file"),
                row("Ctrl+Tab", "next_tab"),
                row("F6", "focus"),
                row("F7", "box"),
                row("Ctrl+P", "slow"),
                row("F9", "breakpoint"),
                row("F10", "step_over"),
                row("F11", "step_into"),
                row("Shift+F11", "step_out"),
                row("Ctrl+E", "panel"),
                row("Ctrl+O", "console"),
                row("Ctrl+=/-", "font")));
        // The blocks rows go last, so the rows before them are the same whether or not blocks are
        // on.
        if (blocksEnabled) {
            rows.add(row("Ctrl+B", "view"));
            rows.add(row("Ctrl+Space", "blocks_fit"));
            rows.add(row("Ctrl+Enter", "blocks_help"));
        }
        return rows;
    }

    /**
     * Joins the shared prefix and the row's name into the message key the sheet looks up.
     */
    private static Shortcut row(String chord, String name) {
        return new Shortcut(chord, SHEET_KEY + name);
    }
}
