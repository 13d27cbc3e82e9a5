package telretra.editor.blocks;

import java.util.Optional;

import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockPath;

/** The blocks a player has selected: sibling blocks of one document, from the first on. */
public interface BlockSelection {
    BlockDocument document();

    /** The first selected block; empty when none is. */
    Optional<BlockPath> first();

    /**
     * How many sibling blocks are selected, counting from first.
     */
    int count();
}
