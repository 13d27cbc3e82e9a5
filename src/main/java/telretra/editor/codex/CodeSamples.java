package telretra.editor.codex;

import java.util.List;

import net.minecraft.client.gui.Font;

import telretra.compat.text.Texts;
import telretra.editor.client.ClientProgress;
import telretra.editor.gui.ChoiceButton;
import telretra.editor.screen.BlocksSample;
import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.Projector;
import telretra.lang.libc.StandardHeaders;

/**
 * Whether the codex and the library show code as text or as blocks: one switch for the session,
 * offered while blocks are enabled for the player.
 */
public final class CodeSamples {

    private static final String PATH = "sample.c";

    /**
     * This is the player's choice for the session. It is kept while blocks are off, and it takes
     * effect again once offered() holds.
     */
    private static boolean blocks;

    private CodeSamples() {
    }

    public static boolean offered() {
        return ClientProgress.current().blocksEnabled();
    }

    public static boolean showsBlocks() {
        // This shows text whenever blocks are disabled for the player, whatever the switch holds.
        return offered() && blocks;
    }

    /** The switch; {@code changed} runs after it flips, to rebuild the screen. */
    public static ChoiceButton<Boolean> button(int x, int y, int width, int height, Runnable changed) {
        // The button starts from showsBlocks(), so it reads as text while blocks are not offered.
        return ChoiceButton.builder((Boolean on) -> Texts.translatable(on
                        ? "ui.telretra.editor.view.blocks" : "ui.telretra.editor.view.text"), showsBlocks())
                .values(List.of(false, true))
                .build(x, y, width, height, Texts.translatable("ui.telretra.codex.code_view"), (button, on) -> {
                    blocks = on;
                    changed.run();
                });
    }

    /**
     * The code as blocks: a whole program when it projects as one, else statements after the
     * hidden {@code prelude}.
     */
    public static BlocksSample blocks(String code, String prelude, Font font, int maxWidth, String language) {
        BlockDocument unit = Projector.project(PATH, code, StandardHeaders::new);
        // Code with a prelude is never shown whole, because on its own it lacks the earlier code.
        // A RAW or ERROR item means the code did not project cleanly as one program.
        boolean whole = prelude.isEmpty() && unit.items().stream().map(Block::kind)
                .noneMatch(kind -> kind == BlockKind.RAW || kind == BlockKind.ERROR);
        return new BlocksSample(whole ? unit : Projector.projectFragment(PATH, code, StandardHeaders::new, prelude),
                font, maxWidth, language);
    }
}
