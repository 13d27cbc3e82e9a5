package telretra.lang.blocks;

import java.util.List;

/**
 * The text edits a block edit makes, sorted and not overlapping, with offsets into the text before
 * the change, and the caret offset in the text after it.
 */
public record BlockChange(List<Edit> edits, int focusStart) {

	public BlockChange {
		edits = List.copyOf(edits);
	}

	/** Replaces the text {@code [start, end)} by {@code text}. */
	public record Edit(int start, int end, String text) {
	}

	/** The text after the edits. */
	public String applyTo(String before) {
		// Relies on edits being sorted and not overlapping. Example: "abcdef" with Edit(1, 3, "X")
		// gives "aXdef".
		var after = new StringBuilder(before.length());
		var at = 0;
		for (var edit : edits) {
			after.append(before, at, edit.start()).append(edit.text());
			at = edit.end();
		}
		return after.append(before, at, before.length()).toString();
	}
}
