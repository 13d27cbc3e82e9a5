package telretra.editor.screen;

import java.util.Optional;

import net.minecraft.core.BlockPos;

import telretra.common.debug.DebugOp;
import telretra.editor.model.FileOp;

/** What the editor asks of the game: the server's terminal operations and the other screens. */
public interface EditorActions {
    /** Opens the codex page linked to a diagnostic code, or the index when none is. */
    void openCodex(String code);

    /** Opens the reference sheet of a documentation key. */
    void openCodexSheet(String docKey);

    /** The terminal being edited; empty when there is none. */
    Optional<BlockPos> terminal();

    void openSkillTree();

    /**
     * Save, compile and run all send the editor's text together with the path, so the server acts
     * on what the player sees, not on an older stored copy.
     */
    void save(String path, String text);

    void compile(String path, String text);

    void run(String path, String text);

    void stop();

    void pause();

    void resume();

    void step();

    void reset();

    /** A line for the program that reads input. */
    void input(String line);

    void revealHint();

    /** A debugger command at a 1-based line of a file. */
    void debug(DebugOp op, String path, int line1);

    void fileOperation(FileOp op, String path, String target);

    /** Asks the server to back up the file's copy on disk before it is overwritten. */
    void backupOnDisk(String path);

    /**
     * Sends true when the editor opens and false when it closes.
     */
    void editorOpen(boolean open);
}
