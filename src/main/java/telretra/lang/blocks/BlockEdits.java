package telretra.lang.blocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.blocks.BlockChange.Edit;
import telretra.lang.edit.Comments;
import telretra.lang.edit.IncludeResolverFactory;

/**
 * Turns block edits into text edits. The text stays the only source of truth: an edit touches as
 * little text as it can, keeping the formatting and comments around it, and the text is projected
 * again afterwards.
 */
public final class BlockEdits {

	/** The indentation of one level when the text shows none. */
	private static final String INDENT = "    ";

	/**
	 * comments is null until the first call to comments() scans the text once.
	 */
	private final BlockDocument document;
	private final String text;
	private final String unit;
	private @Nullable Comments comments;

	private BlockEdits(BlockDocument document) {
		this.document = document;
		this.text = document.text();
		this.unit = unit(text);
	}

	/**
	 * The text edits of {@code edit} against {@code before}'s text. Throws to refuse an edit that
	 * leads nowhere, does not fit, or leaves a file with more parser errors than it had.
	 */
	public static BlockChange apply(BlockDocument before, BlockEdit edit, IncludeResolverFactory headers) {
		var change = new BlockEdits(before).change(edit);
		// Only a whole file is projected again to count errors; a fragment of statements, or a
		// change with no edits, is returned unchecked.
		if (before.shape() == SlotShape.DECLARATIONS && !change.edits().isEmpty()) {
			var after = change.applyTo(before.text());
			if (errors(before.path(), after, headers) > errors(before.path(), before.text(), headers)) {
				throw new IllegalArgumentException("The edit breaks the code: " + edit);
			}
		}
		return change;
	}

	private static int errors(String path, String text, IncludeResolverFactory headers) {
		// The callback hands back the error count, and a lambda cannot assign a local, so a
		// one-element array holds it.
		var count = new int[1];
		Projector.project(path, text, headers, false, errors -> count[0] = errors);
		return count[0];
	}

	private BlockChange change(BlockEdit edit) {
		return switch (edit) {
			case BlockEdit.Insert insert -> {
				var edits = new ArrayList<Edit>();
				var focus = insert(place(insert.at(), true), insert.code(), edits);
				yield change(edits, focus);
			}
			case BlockEdit.Delete delete -> {
				var edits = new ArrayList<Edit>();
				var place = place(delete.first(), false);
				delete(place, count(place, delete.count()), edits);
				// delete always adds exactly one edit, so the caret goes to where the removed text
				// was.
				yield change(edits, new Inserted(edits.getFirst(), 0));
			}
			case BlockEdit.Replace replace -> {
				var place = place(replace.first(), false);
				var last = place.blocks().get(place.index() + count(place, replace.count()) - 1);
				var from = place.blocks().get(place.index()).start();
				var code = replace.code().strip();
				if (code.isEmpty()) {
					throw new IllegalArgumentException("Nothing to write");
				}
				// The first block's line sets the indentation; the written code replaces
				// everything from the first block's start to the last block's end.
				var written = new Edit(from, last.end(), indented(code, indentation(from)));
				yield change(List.of(written), new Inserted(written, 0));
			}
			case BlockEdit.ReplaceField replace -> {
				var block = document.resolve(replace.block())
						.orElseThrow(() -> new IllegalArgumentException("No block at " + replace.block()));
				if (replace.field() < 0 || replace.field() >= block.fields().size()) {
					throw new IllegalArgumentException("No field " + replace.field() + " in " + block.kind());
				}
				var field = block.fields().get(replace.field());
				// Unchanged text gives no edits, but the caret still moves to the block.
				var edits = field.text().equals(replace.text()) ? List.<Edit>of()
						: List.of(new Edit(field.start(), field.end(), replace.text()));
				yield new BlockChange(edits, block.start());
			}
			case BlockEdit.Move move -> move(move);
		};
	}

	private BlockChange move(BlockEdit.Move move) {
		var source = place(move.first(), false);
		var count = count(source, move.count());
		var from = source.blocks().get(source.index()).start();
		var to = source.blocks().get(source.index() + count - 1).end();
		var target = place(move.to(), true);
		var same = target.owner() == source.owner() && target.slot() == source.slot();
		// A target from the first moved block up to one past the last leaves the order as it was.
		// Example: moving blocks 2 and 3 to place 2, 3 or 4.
		if (same && target.index() >= source.index() && target.index() <= source.index() + count) {
			// Moving blocks next to themselves changes nothing.
			return new BlockChange(List.of(), from);
		}
		// A target slot lying inside the moved text would be deleted with it.
		if (target.start() >= from && target.end() <= to && !same) {
			throw new IllegalArgumentException("Blocks cannot move into themselves");
		}
		for (var moved : source.blocks().subList(source.index(), source.index() + count)) {
			if (!target.shape().fits(moved.kind())) {
				throw new IllegalArgumentException(moved.kind() + " does not fit " + target.shape());
			}
		}
		// Both the deletion and the insertion use offsets into the old text; change() sorts them
		// and refuses them if they overlap.
		var edits = new ArrayList<Edit>();
		delete(source, count, edits);
		// Later lines lose the first block's indentation and are converted to four-space levels,
		// which indented() turns back into the text's unit at the target.
		var code = levels(text.substring(from, to).replace("\n" + indentation(from), "\n"));
		var focus = insert(target, code, edits);
		return change(edits, focus);
	}

	/** Code whose later lines are indented in the text's unit, with its levels in four spaces. */
	private String levels(String code) {
		// The limit of -1 keeps trailing empty lines, so the line count is preserved.
		var lines = code.split("\n", -1);
		for (var i = 1; i < lines.length; i++) {
			lines[i] = relevel(lines[i], unit, INDENT);
		}
		return String.join("\n", lines);
	}

	/** The line with each level of {@code from} that opens it written as {@code to}. */
	private static String relevel(String line, String from, String to) {
		var levels = 0;
		// from must not be empty, or this never stops; unit() never returns an empty string.
		// Example: "\t\tx" from a tab to four spaces gives eight spaces then "x".
		while (line.startsWith(from, levels * from.length())) {
			levels++;
		}
		return to.repeat(levels) + line.substring(levels * from.length());
	}

	/** Where a path leads: the list that holds the block and the block's index in it. */
	private record Place(@Nullable Block owner, @Nullable Slot slot, SlotShape shape, List<Block> blocks, int start,
			int end, int index) {
	}

	private Place place(BlockPath path, boolean insertion) {
		Place place;
		if (path.isTop()) {
			// The top level covers the whole text.
			place = new Place(null, null, document.shape(), document.items(), 0, text.length(), path.index());
		} else {
			var owner = document.resolve(path.parent())
					.orElseThrow(() -> new IllegalArgumentException("No block at " + path.parent()));
			if (path.slot() < 0 || path.slot() >= owner.slots().size()) {
				throw new IllegalArgumentException("No slot " + path.slot() + " in " + owner.kind());
			}
			var slot = owner.slots().get(path.slot());
			place = new Place(owner, slot, slot.shape(), slot.blocks(), slot.start(), slot.end(), path.index());
		}
		var size = place.blocks().size();
		// The index may be one past the last block only when inserting.
		if (place.index() < 0 || place.index() > size || place.index() == size && !insertion) {
			throw new IllegalArgumentException("No place " + path);
		}
		return place;
	}

	private static int count(Place place, int count) {
		// count must be at least 1, and the run must end inside the list.
		if (count < 1 || place.index() + count > place.blocks().size()) {
			throw new IllegalArgumentException("No " + count + " blocks from " + place.index());
		}
		return count;
	}

	/** Sorts the edits, refuses overlapping ones, and puts the caret where the focus block starts. */
	private static BlockChange change(List<Edit> edits, Inserted focus) {
		var sorted = new ArrayList<>(edits);
		// An insertion at an offset sorts before a longer edit that starts there, and two
		// insertions at one offset do not count as overlapping.
		sorted.sort(Comparator.comparingInt(Edit::start).thenComparingInt(Edit::end));
		var shift = 0;
		var caret = -1;
		for (var i = 0; i < sorted.size(); i++) {
			var edit = sorted.get(i);
			if (i > 0 && edit.start() < sorted.get(i - 1).end()) {
				throw new IllegalArgumentException("The edit overlaps itself");
			}
			if (edit == focus.edit()) {
				// The caret is measured in the text after the edits, so it shifts by the growth of
				// every earlier edit. Example: an earlier edit turning 3 characters into 5 adds 2.
				caret = edit.start() + shift + focus.skip();
			}
			shift += edit.text().length() - (edit.end() - edit.start());
		}
		return new BlockChange(sorted, caret);
	}

	/** The edit that writes the block the caret goes to, and where in its text the block starts. */
	private record Inserted(Edit edit, int skip) {
	}

	// Insertion

	private Inserted insert(Place place, String written, List<Edit> edits) {
		var code = written.strip();
		if (code.isEmpty()) {
			throw new IllegalArgumentException("Nothing to insert");
		}
		if (place.shape().isVertical()) {
			return row(place, code, edits);
		}
		var blocks = place.blocks();
		var slot = place.slot();
		return switch (place.shape()) {
			case ARGUMENTS, ASSOCIATIONS, DECLARATORS, ENTRIES, PARAMETERS -> {
				if (!blocks.isEmpty()) {
					// A new entry takes a comma after it, or before it at the end of the list.
					yield place.index() < blocks.size()
							? add(edits, blocks.get(place.index()).start(), "", code, ", ")
							: add(edits, blocks.getLast().end(), ", ", code, "");
				}
				// With an ellipsis and no parameters, the new parameter needs a comma before the
				// {@code ...}.
				var variadic = place.owner() != null && place.owner().field(FieldRole.ELLIPSIS).isPresent();
				// The empty list of `f(void)` spans the `void`, which the first parameter replaces.
				var edit = new Edit(place.start(), place.end(), glued(place.start(), code, place.end())
						+ (variadic ? ", " : ""));
				edits.add(edit);
				// The code may follow a space added by glued(), so its start is searched for
				// rather than taken as 0.
				yield new Inserted(edit, edit.text().indexOf(code));
			}
			default -> {
				// A slot of any other shape holds at most one block.
				if (!blocks.isEmpty() || slot == null) {
					throw new IllegalArgumentException("The slot is taken");
				}
				yield add(edits, place.start(), opening(place), code, "");
			}
		};
	}

	/** What an optional value needs before it: {@code = } for an initializer, a comma for a message, a space after {@code return}. */
	private static String opening(Place place) {
		var owner = place.owner();
		var role = place.slot() == null ? null : place.slot().role();
		// && binds tighter than ||: this is an initializer of a declarator, or a value of an
		// enumerator.
		if (role == SlotRole.INITIALIZER && owner != null && owner.kind() == BlockKind.DECLARATOR
				|| role == SlotRole.VALUE && owner != null && owner.kind() == BlockKind.ENUMERATOR) {
			return " = ";
		}
		if (role == SlotRole.MESSAGE) {
			return ", ";
		}
		return role == SlotRole.VALUE && owner != null && owner.kind() == BlockKind.RETURN ? " " : "";
	}

	/** Inserts {@code code} between {@code before} and {@code after} at the offset, spaced from neighbouring words. */
	private Inserted add(List<Edit> edits, int at, String before, String code, String after) {
		var written = glued(at, before + code + after, at);
		var edit = new Edit(at, at, written);
		edits.add(edit);
		// The search starts after before, so a match inside before is not taken as the code.
		return new Inserted(edit, written.indexOf(code, before.length()));
	}

	/** The code with a space on each side where it would otherwise run into a word. */
	private String glued(int start, String code, int end) {
		// Example: inserting "x" right after "return" gives " x" rather than "returnx".
		var before = start > 0 && word(text.charAt(start - 1)) && word(code.charAt(0)) ? " " : "";
		var after = end < text.length() && word(text.charAt(end)) && word(code.charAt(code.length() - 1)) ? " " : "";
		return before + code + after;
	}

	private static boolean word(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/** A new row of a vertical slot, on a line of its own where the rows have lines of their own. */
	private Inserted row(Place place, String code, List<Edit> edits) {
		var blocks = place.blocks();
		var owner = place.owner();
		var slot = place.slot();
		var enumerators = place.shape() == SlotShape.ENUMERATORS;
		// An unbraced body of one statement must gain braces before it can hold two.
		if (owner != null && slot != null && !braced(slot)) {
			return wrap(place, code, edits);
		}
		if (blocks.isEmpty()) {
			if (owner == null) {
				// With no items, the whole text is replaced by the code and a newline.
				var edit = new Edit(0, text.length(), code + "\n");
				edits.add(edit);
				return new Inserted(edit, 0);
			}
			var outer = indentation(owner.start());
			var inner = outer + unit;
			var edit = new Edit(place.start(), place.end(),
					"\n" + inner + indented(code, inner) + (enumerators ? "," : "") + "\n" + outer);
			edits.add(edit);
			return new Inserted(edit, 1 + inner.length());
		}
		if (place.index() < blocks.size()) {
			var next = blocks.get(place.index());
			var indent = indentation(next.start());
			var line = lineStart(next.start());
			var row = indented(code, indent) + (enumerators ? "," : "");
			// When the next block opens its line, a whole new line goes before it; otherwise the
			// row shares the line, followed by a space.
			if (blank(line, next.start())) {
				return add(edits, line, indent, row, "\n");
			}
			return add(edits, next.start(), "", row, " ");
		}
		var last = blocks.getLast();
		var indent = indentation(last.start());
		var at = last.end();
		var comma = "";
		// The new enumerator goes after an existing trailing comma, or adds a comma when the last
		// one has none.
		if (enumerators && last.kind() == BlockKind.ENUMERATOR) {
			var after = skip(at);
			if (after < text.length() && text.charAt(after) == ',') {
				at = after + 1;
			} else if (!hasComma(last)) {
				comma = ",";
			}
		}
		var rest = skip(at);
		// A row after a last block that ends its line starts a new line; otherwise it stays on the
		// same line after a space.
		if (rest == text.length() || text.charAt(rest) == '\n' || text.charAt(rest) == '\r') {
			var edit = new Edit(at, at, comma + "\n" + indent + indented(code, indent));
			edits.add(edit);
			return new Inserted(edit, comma.length() + 1 + indent.length());
		}
		return add(edits, at, comma + " ", code, "");
	}

	/** Whether an enumerator's own text ends in its comma, as when a note follows the comma. */
	private boolean hasComma(Block enumerator) {
		var end = enumerator.start();
		for (var field : enumerator.fields()) {
			// Note fields are left out, so the comma between the value and a following note falls
			// within the searched range.
			end = field.role() == FieldRole.NOTE ? end : Math.max(end, field.end());
		}
		for (var slot : enumerator.slots()) {
			end = Math.max(end, slot.end());
		}
		return text.substring(end, enumerator.end()).contains(",");
	}

	/** A body of one statement without braces takes braces around its old and new rows. */
	private Inserted wrap(Place place, String code, List<Edit> edits) {
		var owner = place.owner();
		var outer = indentation(owner == null ? place.start() : owner.start());
		var inner = outer + unit;
		var split = place.index() < place.blocks().size() ? place.blocks().get(place.index()).start() : place.end();
		var before = text.substring(place.start(), split).strip();
		var after = text.substring(split, place.end()).strip();
		var body = new StringBuilder("{\n");
		if (!before.isEmpty()) {
			body.append(inner).append(before).append('\n');
		}
		// skip points at the new row's code, after the braces, any old rows before it and the
		// indentation.
		var skip = body.length() + inner.length();
		body.append(inner).append(indented(code, inner)).append('\n');
		if (!after.isEmpty()) {
			body.append(inner).append(after).append('\n');
		}
		var edit = new Edit(place.start(), place.end(), body.append(outer).append('}').toString());
		edits.add(edit);
		return new Inserted(edit, skip);
	}

	// Deletion

	private void delete(Place place, int count, List<Edit> edits) {
		var blocks = place.blocks();
		var first = blocks.get(place.index());
		var last = blocks.get(place.index() + count - 1);
		var from = first.start();
		var to = last.end();
		var slot = place.slot();
		if (place.shape().isVertical()) {
			// Deleting every row of an unbraced body would leave its owner without a statement, so
			// an empty pair of braces stays.
			if (slot != null && place.owner() != null && !braced(slot) && count == blocks.size()) {
				// A body without braces cannot be left empty; it keeps an empty pair.
				edits.add(new Edit(slot.start(), slot.end(), "{}"));
				return;
			}
			if (place.shape() == SlotShape.ENUMERATORS && last.kind() == BlockKind.ENUMERATOR) {
				var after = skip(to);
				// Deleting the last enumerator also removes the comma after it.
				to = after < text.length() && text.charAt(after) == ',' ? after + 1 : to;
			}
			edits.add(lines(from, to));
			return;
		}
		switch (place.shape()) {
			case ARGUMENTS, ASSOCIATIONS, DECLARATORS, ENTRIES, PARAMETERS -> {
				// A middle run takes the comma after it, and a run at the end takes the comma
				// before it.
				if (place.index() + count < blocks.size()) {
					edits.add(new Edit(from, blocks.get(place.index() + count).start(), ""));
				} else if (place.index() > 0) {
					edits.add(new Edit(blocks.get(place.index() - 1).end(), to, ""));
				} else {
					// The only entries: a comma after them, before a variadic `...`, goes too.
					var after = skip(to);
					var end = after < text.length() && text.charAt(after) == ',' ? skip(after + 1) : to;
					edits.add(new Edit(from, end, ""));
				}
			}
			default -> {
				// An optional value leaves with what opens it.
				var opening = opening(place);
				// Example: deleting the {@code 5} of {@code x = 5} removes " = 5". For a return
				// value the opening is blank, so only the space goes.
				var start = opening.isEmpty() ? from : back(from);
				if (!opening.isBlank() && start > 0 && text.charAt(start - 1) == opening.strip().charAt(0)) {
					start = back(start - 1);
				}
				edits.add(new Edit(start, to, ""));
			}
		}
	}

	/** The edit removing {@code [from, to)}: whole lines where the text owns its lines, else the text and its spacing. */
	private Edit lines(int from, int to) {
		var line = lineStart(from);
		var after = skip(to);
		var ends = after == text.length() || text.charAt(after) == '\n' || text.charAt(after) == '\r';
		// A block alone on its lines is deleted with its whole line, including a CRLF ending.
		if (ends && blank(line, from)) {
			var end = after;
			if (end < text.length() && text.charAt(end) == '\r') {
				end++;
			}
			if (end < text.length() && text.charAt(end) == '\n') {
				end++;
			}
			return new Edit(line, end, "");
		}
		// Ending at a line end, the spaces before the block go as well so that no trailing spaces
		// are left.
		return ends ? new Edit(back(from), after, "") : new Edit(from, after, "");
	}

	// Text

	/** Whether a vertical slot lies between braces, found by reading back over blanks and comments. */
	private boolean braced(Slot slot) {
		var at = slot.start();
		while (at > 0) {
			var c = text.charAt(at - 1);
			// Blanks and comments before the slot are stepped over, so a comment between the brace
			// and the slot does not hide the brace.
			if (BlockDocument.isBlank(text, at - 1)) {
				at--;
			} else if (comment(at - 1)) {
				at = commentStart(at - 1);
			} else {
				return c == '{';
			}
		}
		return false;
	}

	private Comments comments() {
		var scanned = comments;
		if (scanned == null) {
			scanned = Comments.scan(text);
			comments = scanned;
		}
		return scanned;
	}

	private boolean comment(int offset) {
		return comments().contains(offset);
	}

	private int commentStart(int offset) {
		var all = comments();
		// Scans from the last comment, so it returns the latest comment start at or before offset,
		// or offset itself when there is none.
		for (var i = all.size() - 1; i >= 0; i--) {
			if (all.start(i) <= offset) {
				return all.start(i);
			}
		}
		return offset;
	}

	/** The first offset from {@code at} on that is not a space or tab. */
	private int skip(int at) {
		while (at < text.length() && (text.charAt(at) == ' ' || text.charAt(at) == '\t')) {
			at++;
		}
		return at;
	}

	/** The first offset before {@code at} from which only spaces and tabs lead to it. */
	private int back(int at) {
		while (at > 0 && (text.charAt(at - 1) == ' ' || text.charAt(at - 1) == '\t')) {
			at--;
		}
		return at;
	}

	private int lineStart(int offset) {
		var at = offset;
		// Both \n and \r end a line, so CR, LF and CRLF texts are handled alike.
		while (at > 0 && text.charAt(at - 1) != '\n' && text.charAt(at - 1) != '\r') {
			at--;
		}
		return at;
	}

	private boolean blank(int from, int to) {
		for (var i = from; i < to; i++) {
			if (text.charAt(i) != ' ' && text.charAt(i) != '\t') {
				return false;
			}
		}
		return true;
	}

	/** The spaces and tabs that open the line holding the offset. */
	private String indentation(int offset) {
		var line = lineStart(offset);
		return text.substring(line, skip(line));
	}

	/**
	 * Code whose later lines are indented from zero, made to stand at {@code indent}: every later
	 * line takes the indentation, and the code's own levels of four spaces take the text's unit.
	 */
	private String indented(String code, String indent) {
		var lines = code.split("\n", -1);
		var out = new StringBuilder(lines[0]);
		for (var i = 1; i < lines.length; i++) {
			var line = lines[i];
			out.append('\n');
			// Blank lines get no indentation, so no trailing spaces are written.
			if (line.isBlank()) {
				continue;
			}
			out.append(indent).append(relevel(line, INDENT, unit));
		}
		return out.toString();
	}

	/** The text's unit of indentation: a tab, or the fewest spaces opening a line, else four spaces. */
	private static String unit(String text) {
		var fewest = Integer.MAX_VALUE;
		// The first line opening with a tab makes the unit a tab. Lines made only of spaces are
		// ignored. Example: lines indented 2, 4 and 6 give two spaces.
		for (var line : text.split("\n")) {
			if (line.startsWith("\t")) {
				return "\t";
			}
			var spaces = 0;
			while (spaces < line.length() && line.charAt(spaces) == ' ') {
				spaces++;
			}
			if (spaces > 0 && spaces < line.length()) {
				fewest = Math.min(fewest, spaces);
			}
		}
		return fewest == Integer.MAX_VALUE ? INDENT : " ".repeat(fewest);
	}
}
