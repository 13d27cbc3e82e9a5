package telretra.lang.blocks;

/**
 * One change a player makes to the blocks; {@link BlockEdits#apply} turns it into text edits. A
 * place for a new block is a path whose last index may be one past the slot's last block.
 */
public sealed interface BlockEdit {

	/** Inserts the code as a new block at the place {@code at}. */
	record Insert(BlockPath at, String code) implements BlockEdit {
	}

	/** Deletes {@code count} sibling blocks from {@code first} on. */
	record Delete(BlockPath first, int count) implements BlockEdit {
	}

	/** Writes {@code code} over {@code count} sibling blocks from {@code first} on. */
	record Replace(BlockPath first, int count, String code) implements BlockEdit {
	}

	/** Changes the text of field {@code field} of the block. */
	record ReplaceField(BlockPath block, int field, String text) implements BlockEdit {
	}

	/** Moves {@code count} sibling blocks from {@code first} on to the place {@code to}, read before the move. */
	record Move(BlockPath first, int count, BlockPath to) implements BlockEdit {
	}
}
