/*
 * Checks the block palette. The standard palette, built from the standard library indexes, must
 * have entries in each category. Each entry's code must form one whole block that is not raw and
 * whose kind fits a statement, declaration or value slot. Each key an entry names must be in the
 * bundled English language file, as must the IF sentence keys and one key per category. The live
 * palette, built from a completion list and a language profile, keeps names and calls, drops
 * keywords and the locked summary, and with a profile holding only the int type keeps only the
 * variable.
 */
package telretra.lang.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import telretra.lang.edit.CompletionItem;
import telretra.lang.edit.CompletionKind;
import telretra.lang.edit.CompletionList;
import telretra.lang.edit.LibraryIndexes;
import telretra.lang.edit.Position;
import telretra.lang.edit.Range;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;

class PaletteTest {

	/**
	 * Reads the bundled en_us.json from the classpath with Gson as a flat map from key to text.
	 */
	private static Map<String, String> english() throws IOException {
		try (var in = PaletteTest.class.getResourceAsStream(
				"/resourcepacks/telretra-core/assets/telretra/lang/en_us.json")) {
			return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
					new TypeToken<Map<String, String>>() {}.getType());
		}
	}

	@Test
	void standardEntriesAreWholeBlocksWithTheirWords() throws IOException {
		var palette = Palette.standard(LibraryIndexes.standard());
		var english = english();
		var keys = new ArrayList<String>(Palette.sentenceKeys(BlockKind.IF));
		for (var category : PaletteCategory.values()) {
			assertFalse(palette.entries(category).isEmpty(), category + " is empty");
			// The category key uses the enum name lowercased with Locale.ROOT, so it does not
			// change with the machine's default locale.
			keys.add("ui.telretra.blocks.category." + category.name().toLowerCase(java.util.Locale.ROOT));
		}
		for (var entry : palette.entries()) {
			var block = entry.block();
			assertNotEquals(BlockKind.RAW, block.kind(), entry.code());
			// The block must end exactly where the entry code ends, so no text is left outside it.
			assertEquals(entry.code().length(), block.end(), entry.code());
			assertTrue(SlotShape.STATEMENTS.fits(block.kind()) || SlotShape.DECLARATIONS.fits(block.kind())
					|| SlotShape.VALUE.fits(block.kind()), entry.code());
			// An entry with an empty key adds no key to check.
			if (!entry.key().isEmpty()) {
				keys.add(entry.key());
			}
		}
		// Comparing against an empty list makes a failure print every missing key.
		assertEquals(List.of(), keys.stream().filter(key -> !english.containsKey(key)).toList());
		assertTrue(palette.entries(PaletteCategory.AUTOMATON).stream().anyMatch(entry -> entry.code().equals("bot_dig();")));
		assertTrue(palette.entries(PaletteCategory.LIBRARY).stream().anyMatch(entry -> entry.code().equals("puts();")));
	}

	@Test
	void liveEntriesAreTheNamesAndCallsTheProfileAllows() {
		// Five items: a variable, a documented library function, a user function, a keyword and a
		// locked summary counting 3.
		var items = List.of(CompletionItem.plain("total", CompletionKind.VARIABLE, "int"),
				CompletionItem.documented("bot_dig", CompletionKind.LIBRARY_FUNCTION, "void bot_dig(void)", "doc.api.bot_dig"),
				CompletionItem.plain("area", CompletionKind.FUNCTION, "int area(int w, int h)"),
				CompletionItem.plain("while", CompletionKind.KEYWORD, ""), CompletionItem.lockedSummary(3));
		var completions = new CompletionList(Range.at(new Position(0, 0)), items);
		var live = Palette.live(completions, LanguageProfile.everything());
		// Functions become calls with empty parentheses and a semicolon; the keyword and the
		// locked summary give no entry.
		assertEquals(List.of("total", "bot_dig();", "area();"), live.stream().map(PaletteEntry::code).toList());
		assertEquals(List.of(BlockKind.NAME, BlockKind.CALL_STATEMENT, BlockKind.CALL_STATEMENT),
				live.stream().map(entry -> entry.block().kind()).toList());
		// The library function bot_dig falls under the AUTOMATON category.
		assertEquals(PaletteCategory.AUTOMATON, live.get(1).category());
		var noCalls = LanguageProfile.builder("first").feature(LanguageFeature.INT_TYPE).build();
		// With only the int type feature, the profile keeps the variable and drops both calls.
		assertEquals(List.of("total"), Palette.live(completions, noCalls).stream().map(PaletteEntry::code).toList());
	}
}
