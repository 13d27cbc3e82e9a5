/*
 * Checks the projector that turns C source into a tree of blocks whose fields and slots carry
 * offsets into the text. The first test projects a whole program and checks the top-level kinds
 * and that ranges nest, with each field's text matching its span. It also checks how comments,
 * macro uses, else-if chains, calls and lines under #if 0 come out. The second projects fragments
 * with a prelude of declarations and checks that offsets point into the fragment's own text.
 */
package telretra.lang.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.lang.libc.StandardHeaders;
import telretra.lang.profile.LanguageFeature;

class ProjectorTest {

	/**
	 * The escaped backslash leaves the characters \n inside the printf string of the source,
	 * rather than a line break.
	 */
	private static final String PROGRAM = """
			#include <stdio.h>
			#define TWICE(x) ((x) * 2)
			// Counts up.
			int main(void) {
			    int total = 0; // the sum
			    for (int i = 0; i < 3; i++) {
			        total += TWICE(i);
			    }
			    if (total > 4) {
			        printf("%d\\n", total);
			    } else if (total < 0) {
			        return 1;
			    } else {
			        total = 0;
			    }
			#if 0
			    not C at all
			#endif
			    return 0;
			}
			""";

	private static List<BlockKind> kinds(List<Block> blocks) {
		return blocks.stream().map(Block::kind).toList();
	}

	/** Every block, field and slot lies inside its parent, and every field holds its own text. */
	private static void checkRanges(String text, Block block, int start, int end) {
		// Children are checked against their own slot's span, not the enclosing block's, as the
		// recursion below passes the slot's bounds.
		assertTrue(start <= block.start() && block.end() <= end, block.kind() + " outside its parent");
		for (var field : block.fields()) {
			assertEquals(text.substring(field.start(), field.end()), field.text());
		}
		for (var slot : block.slots()) {
			for (var child : slot.blocks()) {
				checkRanges(text, child, slot.start(), slot.end());
			}
		}
	}

	@Test
	void projectsCodeIntoBlocksThatPointIntoTheText() {
		var document = Projector.project("main.c", PROGRAM, StandardHeaders::new, true);
		// The include, the define, the comment before main and main itself become one top-level
		// block each.
		assertEquals(List.of(BlockKind.INCLUDE, BlockKind.DEFINE, BlockKind.COMMENT, BlockKind.FUNCTION),
				kinds(document.items()));
		for (var item : document.items()) {
			checkRanges(PROGRAM, item, 0, PROGRAM.length());
		}
		var function = document.items().get(3);
		assertEquals("main", function.field(FieldRole.NAME).orElseThrow().text());
		assertTrue(function.features().contains(LanguageFeature.FUNCTION_DEFINITION));
		// Slot 2 of a function is its body.
		var body = function.slots().get(2);
		// The #if 0 line, the disabled text and #endif come out as a conditional line, a raw block
		// and another conditional line.
		assertEquals(List.of(BlockKind.VARIABLE, BlockKind.FOR, BlockKind.IF, BlockKind.CONDITIONAL_LINE,
				BlockKind.RAW, BlockKind.CONDITIONAL_LINE, BlockKind.RETURN), kinds(body.blocks()));
		// A trailing comment is the note of its row.
		assertEquals("// the sum", body.blocks().get(0).field(FieldRole.NOTE).orElseThrow().text());
		// A macro use stays one block inside the loop.
		var change = body.blocks().get(1).slots().get(3).blocks().getFirst();
		// Slot 3 of the for block holds the loop's statement; the compound assignment in it is a
		// CHANGE block whose slot 1 holds the value.
		assertEquals(BlockKind.CHANGE, change.kind());
		var macro = change.slots().get(1).blocks().getFirst();
		assertEquals(BlockKind.MACRO_USE, macro.kind());
		assertEquals("TWICE(i)", PROGRAM.substring(macro.start(), macro.end()));
		// An else-if chain is one block with a condition and a body per branch.
		var roles = new ArrayList<SlotRole>();
		body.blocks().get(2).slots().forEach(slot -> roles.add(slot.role()));
		// if, else if and else give condition and then for each of the first two branches and a
		// final else slot.
		assertEquals(List.of(SlotRole.CONDITION, SlotRole.THEN, SlotRole.CONDITION, SlotRole.THEN, SlotRole.ELSE), roles);
		// Slot 1 is the first branch's then-part, holding the printf call.
		var call = body.blocks().get(2).slots().get(1).blocks().getFirst();
		assertEquals(BlockKind.CALL_STATEMENT, call.kind());
		// The call's slot 0 holds its arguments: the format string and the name total.
		assertEquals(List.of(BlockKind.STRING, BlockKind.NAME), kinds(call.slots().getFirst().blocks()));
		// The raw block keeps the disabled line as its first field, without its indentation.
		assertEquals("not C at all", body.blocks().get(4).fields().getFirst().text());
	}

	@Test
	void fragmentsIndexTheirOwnText() {
		var code = "turn(2);\nint n = SIZE;\n";
		// The prelude declares SIZE and turn for the fragment to use; its text is not part of the
		// fragment's offsets.
		var fragment = Projector.projectFragment("sample.c", code, StandardHeaders::new,
				"#define SIZE 3\nvoid turn(int times);", true);
		// Plain statements give a fragment whose shape is a statement list.
		assertEquals(SlotShape.STATEMENTS, fragment.shape());
		assertEquals(List.of(BlockKind.CALL_STATEMENT, BlockKind.VARIABLE), kinds(fragment.items()));
		assertEquals("turn", fragment.items().getFirst().field(FieldRole.NAME).orElseThrow().text());
		for (var item : fragment.items()) {
			// Offsets are checked against the fragment's code alone, starting at 0.
			checkRanges(code, item, 0, code.length());
		}
		// A fragment that closes the wrapper itself is shown as it is written.
		var unbalanced = Projector.projectFragment("sample.c", " x(); } y(); ", StandardHeaders::new, "");
		// The stray closing brace makes the whole fragment one raw block.
		assertEquals(List.of(BlockKind.RAW), kinds(unbalanced.items()));
		// The raw text drops the fragment's leading and trailing spaces.
		assertEquals("x(); } y();", unbalanced.items().getFirst().fields().getFirst().text());
	}
}
