/*
 * Carries out editor actions for one terminal, whose position is fixed at construction. Program,
 * file, debug and hint actions each build a payload and hand it to ClientNet.send. No method waits
 * for or reads a reply. Navigation actions stay on the client. They close an open editor screen,
 * then open a codex, codex sheet or skill tree screen. Terminal input and the editor-open flag are
 * sent without a position. Every other payload is tagged with the terminal's position.
 */
package telretra.editor.client;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;

import telretra.common.content.BuiltinContent;
import telretra.common.debug.DebugOp;
import telretra.common.net.Payloads;
import telretra.compat.mc.Mc;
import telretra.content.progression.CodexLinks;
import telretra.editor.codex.CodexModel;
import telretra.editor.codex.CodexScreen;
import telretra.editor.model.FileOp;
import telretra.editor.net.ClientNet;
import telretra.editor.screen.EditorActions;
import telretra.editor.screen.EditorScreen;

/** The network-backed {@link EditorActions}: builds and sends the payloads for the terminal at {@code pos}. */
public final class PacketActions implements EditorActions {

    /**
     * The terminal that every positioned payload targets.
     */
    private final BlockPos pos;

    PacketActions(BlockPos pos) {
        this.pos = pos;
    }

    @Override
    public void openCodex(String codexKey) {
        var mc = Minecraft.getInstance();
        closeEditor(mc);
        // If CodexLinks maps the key to an entry, that entry's screen opens with a back action
        // that clears the screen. A key with no entry opens the codex index instead.
        Mc.setScreen(mc, CodexLinks.entryFor(codexKey, TelretraClient.render(mc))
                .<Screen>map(id -> TelretraClient.codex(mc, id, () -> Mc.setScreen(mc, null)))
                .orElseGet(() -> TelretraClient.codexIndex(mc)));
    }

    @Override
    public void openCodexSheet(String tutorialKey) {
        var mc = Minecraft.getInstance();
        // A sheet reference resolves against the builtin pack's texts and the client locale
        CodexModel.sheetKeyOf(tutorialKey).ifPresent(key -> {
            // Falls back to an empty page built from the key's last segment when there is no
            // builtin pack or no matching sheet.
            var page = BuiltinContent.pack()
                    .flatMap(p -> CodexModel.sheet(key, p.texts("telretra"), TelretraClient.locale(mc)))
                    .orElseGet(() -> CodexModel.empty(CodexModel.lastSegment(key.value()), TelretraClient.locale(mc)));
            // Runs only inside ifPresent. A tutorial key that has no sheet key leaves the editor
            // open and changes nothing.
            closeEditor(mc);
            Mc.setScreen(mc, new CodexScreen
            (page, () -> Mc.setScreen(mc, null), TelretraClient.follow(mc), Util.backgroundExecutor()));
        });
    }

    /**
     * Closes only an EditorScreen. Any other current screen is left for the following setScreen
     * call to replace.
     */
    private static void closeEditor(Minecraft mc) {
        if (Mc.screen(mc) instanceof EditorScreen editor) editor.onClose(); // one surface at a time
    }

    @Override
    public Optional<BlockPos> terminal() {
        // Always present, because this implementation is bound to a single terminal.
        return Optional.of(pos);
    }

    @Override
    public void openSkillTree() {
        var mc = Minecraft.getInstance();
        closeEditor(mc);
        Mc.setScreen(mc, TelretraClient.skillTree(mc));
    }

    @Override
    public void save(String path, String content) {
        ClientNet.send(new Payloads.SaveFile(pos, path, content));
    }

    @Override
    public void compile(String path, String content) {
        // The false flag asks the server to compile only.
        ClientNet.send(new Payloads.CompileRequest(pos, path, content, false));
    }

    @Override
    public void run(String path, String content) {
        // Same request as compile, flagged to run
        ClientNet.send(new Payloads.CompileRequest(pos, path, content, true));
    }

    @Override
    public void stop() {
        control(Payloads.RunControl.Command.STOP);
    }

    @Override
    public void pause() {
        control(Payloads.RunControl.Command.PAUSE);
    }

    @Override
    public void resume() {
        // Resume is sent as the RUN command.
        control(Payloads.RunControl.Command.RUN);
    }

    @Override
    public void step() {
        control(Payloads.RunControl.Command.STEP);
    }

    @Override
    public void reset() {
        control(Payloads.RunControl.Command.RESET);
    }

    /**
     * Shared by the five run controls, so each sends the same payload shape for this terminal and
     * differs only in its command.
     */
    private void control(Payloads.RunControl.Command command) {
        ClientNet.send(new Payloads.RunControl(pos, command));
    }

    @Override
    public void input(String line) {
        // Unlike the other payloads, this one carries no terminal position.
        ClientNet.send(new Payloads.TerminalInput(line));
    }

    @Override
    public void revealHint() {
        ClientNet.send(new Payloads.RevealHint(pos));
    }

    @Override
    public void debug(DebugOp op, String path, int line) {
        ClientNet.send(new Payloads.DebugControl(pos, op, path, line));
    }

    @Override
    public void fileOperation(FileOp op, String path, String target) {
        // Maps the editor's own operation enum onto the wire enum. The switch has no default, so
        // adding a FileOp constant fails to compile until it is mapped here.
        Payloads.FileOperation.Op wire = switch (op) {
            case CREATE -> Payloads.FileOperation.Op.CREATE;
            case RENAME -> Payloads.FileOperation.Op.RENAME;
            case DELETE -> Payloads.FileOperation.Op.DELETE;
        };
        ClientNet.send(new Payloads.FileOperation(pos, wire, path, target));
    }

    @Override
    public void backupOnDisk(String path) {
        // The screen only requests the backup; the server does the work
        ClientNet.send(new Payloads.MirrorBackup(pos, path));
    }

    @Override
    public void editorOpen(boolean open) {
        // Tells the server whether the editor is open
        ClientNet.send(new Payloads.EditorState(open));
    }
}
