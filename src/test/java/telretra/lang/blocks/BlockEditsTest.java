/*
 * Checks that block edits are turned into text changes on C source, and that the changed text
 * projects into blocks again. The edits are inserts, field replacements, deletes and moves. The
 * helper projects the source, applies the edit against that projection to get a change, applies
 * the change to the original text, projects again with the flag set and returns the new text.
 * Cases cover statement bodies, comma lists, optional initializers and return values, braces added
 * around single-statement bodies, and edits that must end in IllegalArgumentException.
 */
package telretra.lang.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import telretra.lang.edit.LibraryIndexes;
import telretra.lang.libc.StandardHeaders;

class BlockEditsTest {

	/**
	 * Body indexes are 0 for the declaration, 1 for the call with its note, 2 for the assignment
	 * and 3 for the return; index 4 is one past the end.
	 */
	private static final String PROGRAM = """
			int main(void) {
			    int total = 0;
			    bot_dig(); // first
			    total = total + 1;
			    return total;
			}
			""";

	/** Applies the edit to the text's projection and checks that the result projects again without raw blocks. */
	private static String edited(String text, BlockEdit edit) {
		var before = Projector.project("main.c", text, StandardHeaders::new, true);
		var change = BlockEdits.apply(before, edit, StandardHeaders::new);
		var after = change.applyTo(text);
		// The projection's result is not kept; the call matters only for the failure it raises on
		// text that does not project.
		Projector.project("main.c", after, StandardHeaders::new, true);
		return after;
	}

	private static BlockPath body(int index) {
		// Slot 2 of the first top-level item, which for a function definition is its body, as
		// ProjectorTest also reads it.
		return BlockPath.of(0).child(2, index);
	}

	@Test
	void editsBecomeTextThatProjectsAgain() {
		// Insert a statement from the palette before the call, with the row's indentation; the caret goes to it.
		var loop = Palette.standard(LibraryIndexes.standard()).entries(PaletteCategory.LOOPS).getFirst();
		var before = Projector.project("main.c", PROGRAM, StandardHeaders::new);
		// The first loop entry goes in at index 1, before the call, indented to the row's four
		// spaces, closing brace included.
		var change = BlockEdits.apply(before, new BlockEdit.Insert(body(1), loop.code()), StandardHeaders::new);
		var inserted = change.applyTo(PROGRAM);
		assertEquals("""
				int main(void) {
				    int total = 0;
				    while (x) {
				    }
				    bot_dig(); // first
				    total = total + 1;
				    return total;
				}
				""", inserted);
		// focusStart is the offset where the inserted code begins, here the "while" keyword.
		assertTrue(inserted.startsWith("while", change.focusStart()));
		// Projecting the result again finds a WHILE block at body index 1.
		assertEquals(BlockKind.WHILE, Projector.project("main.c", inserted, StandardHeaders::new, true).resolve(body(1))
				.orElseThrow().kind());
		// Change a field: the called function's name.
		assertEquals(PROGRAM.replace("bot_dig", "bot_move_forward"),
				edited(PROGRAM, new BlockEdit.ReplaceField(body(1), 0, "bot_move_forward")));
		// Delete a block with its note: the whole line goes.
		assertEquals(PROGRAM.replace("    bot_dig(); // first\n", ""), edited(PROGRAM, new BlockEdit.Delete(body(1), 1)));
		// Move the call to the end of the body.
		assertEquals(PROGRAM.replace("    bot_dig(); // first\n", "").replace("    return total;\n",
				"    return total;\n    bot_dig(); // first\n"), edited(PROGRAM, new BlockEdit.Move(body(1), 1, body(4))));
		// A block moved in a file indented by two spaces keeps its inner levels.
		var nested = "int main(void) {\n  if (1) {\n    if (2) {\n      bot_dig();\n    }\n  }\n  return 0;\n}\n";
		// The outer if moves from index 0 to index 2, after the return; the two-space steps of its
		// inner levels stay as they were.
		assertEquals("int main(void) {\n  return 0;\n  if (1) {\n    if (2) {\n      bot_dig();\n    }\n  }\n}\n",
				edited(nested, new BlockEdit.Move(body(0), 1, body(2))));
	}

	@Test
	void listsKeepTheirCommas() {
		var call = "void f(void) {\n    g(1, 2, 3);\n}\n";
		// The call statement is body index 0; its argument list is its slot 0, so child(0, k) is
		// the k-th argument.
		var call0 = body(0);
		var args = call0.child(0, 0);
		// Index 1 puts 9 between 1 and 2, with a comma on each side.
		assertEquals(call.replace("1, 2", "1, 9, 2"), edited(call, new BlockEdit.Insert(call0.child(0, 1), "9")));
		// Index 3 is past the last argument, so 9 follows a new comma after 3.
		assertEquals(call.replace("3)", "3, 9)"), edited(call, new BlockEdit.Insert(call0.child(0, 3), "9")));
		assertEquals(call.replace("1, ", ""), edited(call, new BlockEdit.Delete(args, 1)));
		// Deleting the last argument takes the comma before it.
		assertEquals(call.replace(", 3", ""), edited(call, new BlockEdit.Delete(call0.child(0, 2), 1)));
		// Moving the third argument to index 0 of the same list puts it first.
		assertEquals(call.replace("1, 2, 3", "3, 1, 2"), edited(call, new BlockEdit.Move(call0.child(0, 2), 1, args)));
		// The first parameter takes the place of `void`; a variadic list keeps its comma before `...`.
		var parameters = BlockPath.of(0).child(1, 0);
		assertEquals(call.replace("f(void)", "f(int n)"), edited(call, new BlockEdit.Insert(parameters, "int n")));
		var variadic = "int p(const char *format, ...);\n";
		// Deleting the one named parameter of a variadic prototype leaves only "...".
		assertEquals("int p(...);\n", edited(variadic, new BlockEdit.Delete(parameters, 1)));
	}

	@Test
	void optionalValuesTakeTheirWords() {
		var text = "int x;\nint f(void) {\n    return x;\n}\n";
		// The initializer of the top-level declaration "int x;", reached through its slot 1 and
		// then its slot 0.
		var initializer = BlockPath.of(0).child(1, 0).child(0, 0);
		assertEquals(text.replace("int x;", "int x = 5;"), edited(text, new BlockEdit.Insert(initializer, "5")));
		// Deleting the value takes " = 5" with it, giving back the original text.
		assertEquals(text, edited(text.replace("int x;", "int x = 5;"), new BlockEdit.Delete(initializer, 1)));
		var value = BlockPath.of(1).child(2, 0).child(0, 0);
		// The function is made void for the edit and given back its int after it, and the return
		// is left bare.
		assertEquals(text.replace("return x", "return"), edited(text.replace("int f", "void f"), new BlockEdit.Delete(value, 1))
				.replace("void f", "int f"));
		// Inserting into a bare return adds the value after a space.
		assertEquals(text.replace("return x", "return -x"),
				edited(text.replace("return x", "return"), new BlockEdit.Insert(value, "-x")));
	}

	@Test
	void bodiesTakeBracesAndRows() {
		// The if's then-part is a single statement without braces, and the file is indented with
		// tabs.
		var text = "void f(int x) {\n\tif (x) g();\n}\n";
		var iff = body(0);
		var then = iff.child(1, 0);
		// Inserting a second then-statement wraps both in braces, one tab deeper per level.
		assertEquals("void f(int x) {\n\tif (x) {\n\t\tg();\n\t\th();\n\t}\n}\n",
				edited(text, new BlockEdit.Insert(iff.child(1, 1), "h();")));
		// Deleting the only then-statement leaves an empty pair of braces.
		assertEquals(text.replace("g();", "{}"), edited(text, new BlockEdit.Delete(then, 1)));
		// An empty body on one line opens onto its own rows, with the statement indented four
		// spaces.
		assertEquals("void f(void) {\n    g();\n}\n", edited("void f(void) {}\n", new BlockEdit.Insert(body(0), "g();")));
		var loop = "void f(void) {\n    while (1) {\n        g(1,\n          2);\n    }\n}\n";
		// The moved call loses four spaces on both its rows, so its continuation line goes from
		// ten spaces to six; the loop is left with an empty body.
		assertEquals("void f(void) {\n    g(1,\n      2);\n    while (1) {\n    }\n}\n",
				edited(loop, new BlockEdit.Move(body(0).child(1, 0), 1, body(0))));
		// Slot 0 of the enum is its list, and index 2 appends C after a comma.
		assertEquals("enum e { A, B, C };\n",
				edited("enum e { A, B };\n", new BlockEdit.Insert(BlockPath.of(0).child(0, 2), "C")));
	}

	@Test
	void refusesEditsThatBreakTheCodeOrLeadNowhere() {
		// The dig call's argument slot takes values, so inserting a return statement there is
		// refused.
		var arguments = body(1).child(0, 0);
		assertThrows(IllegalArgumentException.class,
				() -> edited(PROGRAM, new BlockEdit.Insert(arguments, "return 1;")));
		// Body index 4 has no block, so a path into its children leads nowhere.
		assertThrows(IllegalArgumentException.class,
				() -> edited(PROGRAM, new BlockEdit.Insert(body(4).child(0, 0), "1")));
		assertThrows(IllegalArgumentException.class, () -> edited(PROGRAM, new BlockEdit.Delete(body(9), 1)));
		// The function cannot be moved into its own body.
		assertThrows(IllegalArgumentException.class,
				() -> edited(PROGRAM, new BlockEdit.Move(BlockPath.of(0), 1, body(2))));
		// The return's value, slot 0 of body index 3, cannot be moved to the front of the body.
		assertThrows(IllegalArgumentException.class,
				() -> edited(PROGRAM, new BlockEdit.Move(body(3).child(0, 0), 1, body(0))));
	}
}
