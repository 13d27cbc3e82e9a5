package telretra.lang.blocks;

import java.util.List;
import java.util.Optional;

/**
 * A text seen as blocks: the top-level items of a whole file ({@link SlotShape#DECLARATIONS}) or
 * of a fragment of statements ({@link SlotShape#STATEMENTS}). Every offset indexes {@code text}.
 */
public record BlockDocument(String path, String text, SlotShape shape, List<Block> items) {

	public BlockDocument {
		items = List.copyOf(items);
	}

	/** The block at the path, empty when the path leads nowhere in this document. */
	public Optional<Block> resolve(BlockPath path) {
		var steps = path.steps();
		var blocks = items;
		Block block = null;
		for (var i = 0; i < steps.size(); i += 2) {
			var index = steps.get(i);
			if (index < 0 || index >= blocks.size()) {
				return Optional.empty();
			}
			block = blocks.get(index);
			if (i + 1 < steps.size()) {
				var slot = steps.get(i + 1);
				if (slot < 0 || slot >= block.slots().size()) {
					return Optional.empty();
				}
				blocks = block.slots().get(slot).blocks();
			}
		}
		return Optional.ofNullable(block);
	}

	/** Whether the character at {@code index} is white space or part of a backslash-newline splice. */
	public static boolean isBlank(String text, int index) {
		var c = text.charAt(index);
		if (c == '\\') {
			var next = index + 1 < text.length() ? text.charAt(index + 1) : 0;
			return next == '\n' || next == '\r';
		}
		return isWhiteSpace(c);
	}

	/** Whether the character is C white space: space, tab, newline, carriage return, form feed or vertical tab. */
	public static boolean isWhiteSpace(char c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == '\u000B';
	}
}
