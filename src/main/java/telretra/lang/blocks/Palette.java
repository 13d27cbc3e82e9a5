/*
 * Turns short code snippets into ready-made blocks by projecting each through the Projector with
 * an empty include resolver and keeping the first projected item. standard() does this once for
 * every fixed template and for a call of every library function, then orders the entries by
 * category. live() builds value or call entries from completion items and keeps only those whose
 * collected language features the profile allows. sentenceKeys() reads a per-kind list of
 * catalogue keys that is built once when the class loads.
 */
package telretra.lang.blocks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import telretra.lang.edit.CompletionList;
import telretra.lang.edit.IncludeResolverFactory;
import telretra.lang.edit.LibraryIndex;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;

/**
 * The blocks a player can take: the standard palette of language constructs and library functions
 * by category, the live entries for the names in scope, and the sentence keys every block kind reads
 * with.
 */
public final class Palette {

	/** A placeholder of a sentence pattern; group 1 is a lowercase role name with an optional ordinal, or a parameter name. */
	public static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z_][A-Za-z0-9_]*)\\}");

	/**
	 * Each kind's key is this prefix plus its lowercase name; for example, DO_WHILE gives
	 * ui.telretra.blocks.sentence.do_while.
	 */
	private static final String SENTENCE = "ui.telretra.blocks.sentence.";
	private static final String ENTRY = "ui.telretra.blocks.entry.";
	private static final String PATH = "palette.c";
	/**
	 * Every projection in this class uses this factory, which ignores the sources it is given and
	 * returns IncludeResolver.empty().
	 */
	private static final IncludeResolverFactory NO_HEADERS = sources -> IncludeResolver.empty();

	/**
	 * Holds one list for every BlockKind value, so sentenceKeys never finds a kind missing.
	 */
	private static final Map<BlockKind, List<String>> SENTENCES = sentences();

	/** How a template's code is written: as a file item, a statement, or a value. */
	private enum Form {
		/**
		 * Chooses how entry() projects a snippet: as a whole file, as a statement fragment, or as
		 * a statement that is then unwrapped to its expression.
		 */
		ITEM, STATEMENT, VALUE
	}

	/**
	 * The id becomes the label key ENTRY + id; for example, "if_else" reads
	 * ui.telretra.blocks.entry.if_else.
	 */
	private record Template(PaletteCategory category, String id, Form form, String code) {
	}

	/**
	 * Within a category, entries keep this list order, because the later sort is stable and
	 * compares categories only.
	 */
	private static final List<Template> TEMPLATES = List.of(
			new Template(PaletteCategory.FUNCTIONS, "function", Form.ITEM, "void name(void) {\n}"),
			new Template(PaletteCategory.FUNCTIONS, "prototype", Form.ITEM, "void name(void);"),
			new Template(PaletteCategory.FUNCTIONS, "return", Form.STATEMENT, "return 0;"),
			new Template(PaletteCategory.FUNCTIONS, "return_nothing", Form.STATEMENT, "return;"),
			new Template(PaletteCategory.VARIABLES, "variable", Form.STATEMENT, "int x = 0;"),
			new Template(PaletteCategory.VARIABLES, "constant", Form.STATEMENT, "const int x = 0;"),
			new Template(PaletteCategory.VARIABLES, "set", Form.STATEMENT, "x = 0;"),
			new Template(PaletteCategory.VARIABLES, "change", Form.STATEMENT, "x += 1;"),
			new Template(PaletteCategory.VARIABLES, "increment", Form.STATEMENT, "x++;"),
			new Template(PaletteCategory.VARIABLES, "decrement", Form.STATEMENT, "x--;"),
			new Template(PaletteCategory.CONTROL, "if", Form.STATEMENT, "if (x) {\n}"),
			new Template(PaletteCategory.CONTROL, "if_else", Form.STATEMENT, "if (x) {\n} else {\n}"),
			new Template(PaletteCategory.CONTROL, "switch", Form.STATEMENT, "switch (x) {\n}"),
			new Template(PaletteCategory.CONTROL, "case", Form.STATEMENT, "case 0:"),
			new Template(PaletteCategory.CONTROL, "default", Form.STATEMENT, "default:"),
			new Template(PaletteCategory.CONTROL, "break", Form.STATEMENT, "break;"),
			new Template(PaletteCategory.CONTROL, "continue", Form.STATEMENT, "continue;"),
			new Template(PaletteCategory.CONTROL, "conditional", Form.VALUE, "x ? 1 : 0"),
			new Template(PaletteCategory.LOOPS, "while", Form.STATEMENT, "while (x) {\n}"),
			new Template(PaletteCategory.LOOPS, "do_while", Form.STATEMENT, "do {\n} while (x);"),
			new Template(PaletteCategory.LOOPS, "for", Form.STATEMENT, "for (int i = 0; i < 10; i++) {\n}"),
			new Template(PaletteCategory.LOGIC, "equal", Form.VALUE, "x == 0"),
			new Template(PaletteCategory.LOGIC, "not_equal", Form.VALUE, "x != 0"),
			new Template(PaletteCategory.LOGIC, "less", Form.VALUE, "x < 0"),
			new Template(PaletteCategory.LOGIC, "less_equal", Form.VALUE, "x <= 0"),
			new Template(PaletteCategory.LOGIC, "greater", Form.VALUE, "x > 0"),
			new Template(PaletteCategory.LOGIC, "greater_equal", Form.VALUE, "x >= 0"),
			new Template(PaletteCategory.LOGIC, "and", Form.VALUE, "x && y"),
			new Template(PaletteCategory.LOGIC, "or", Form.VALUE, "x || y"),
			new Template(PaletteCategory.LOGIC, "not", Form.VALUE, "!x"),
			new Template(PaletteCategory.LOGIC, "true", Form.VALUE, "true"),
			new Template(PaletteCategory.LOGIC, "false", Form.VALUE, "false"),
			new Template(PaletteCategory.MATH, "add", Form.VALUE, "x + 1"),
			new Template(PaletteCategory.MATH, "subtract", Form.VALUE, "x - 1"),
			new Template(PaletteCategory.MATH, "multiply", Form.VALUE, "x * 2"),
			new Template(PaletteCategory.MATH, "divide", Form.VALUE, "x / 2"),
			new Template(PaletteCategory.MATH, "remainder", Form.VALUE, "x % 2"),
			new Template(PaletteCategory.MATH, "negate", Form.VALUE, "-x"),
			new Template(PaletteCategory.MATH, "bit_and", Form.VALUE, "x & 1"),
			new Template(PaletteCategory.MATH, "bit_or", Form.VALUE, "x | 1"),
			new Template(PaletteCategory.MATH, "bit_xor", Form.VALUE, "x ^ 1"),
			new Template(PaletteCategory.MATH, "bit_not", Form.VALUE, "~x"),
			new Template(PaletteCategory.MATH, "shift_left", Form.VALUE, "x << 1"),
			new Template(PaletteCategory.MATH, "shift_right", Form.VALUE, "x >> 1"),
			new Template(PaletteCategory.VALUES, "integer", Form.VALUE, "0"),
			new Template(PaletteCategory.VALUES, "floating", Form.VALUE, "0.5"),
			new Template(PaletteCategory.VALUES, "character", Form.VALUE, "'a'"),
			new Template(PaletteCategory.VALUES, "string", Form.VALUE, "\"text\""),
			new Template(PaletteCategory.VALUES, "name", Form.VALUE, "x"),
			new Template(PaletteCategory.ARRAYS, "array", Form.STATEMENT, "int a[3] = {0, 0, 0};"),
			new Template(PaletteCategory.ARRAYS, "subscript", Form.VALUE, "a[0]"),
			new Template(PaletteCategory.POINTERS, "pointer", Form.STATEMENT, "int *p = nullptr;"),
			new Template(PaletteCategory.POINTERS, "address_of", Form.VALUE, "&x"),
			new Template(PaletteCategory.POINTERS, "dereference", Form.VALUE, "*p"),
			new Template(PaletteCategory.POINTERS, "arrow", Form.VALUE, "p->m"),
			new Template(PaletteCategory.POINTERS, "null", Form.VALUE, "nullptr"),
			new Template(PaletteCategory.TYPES, "struct", Form.ITEM, "struct name {\n    int m;\n};"),
			new Template(PaletteCategory.TYPES, "union", Form.ITEM, "union name {\n    int m;\n};"),
			new Template(PaletteCategory.TYPES, "enum", Form.ITEM, "enum name {\n    A,\n};"),
			new Template(PaletteCategory.TYPES, "typedef", Form.STATEMENT, "typedef int name;"),
			new Template(PaletteCategory.TYPES, "member", Form.VALUE, "s.m"),
			new Template(PaletteCategory.TYPES, "cast", Form.VALUE, "(int) x"),
			new Template(PaletteCategory.TYPES, "sizeof", Form.VALUE, "sizeof(int)"),
			new Template(PaletteCategory.TYPES, "static_assert", Form.STATEMENT, "static_assert(1);"),
			new Template(PaletteCategory.PREPROCESSOR, "include", Form.ITEM, "#include <telretra/bot.h>"),
			new Template(PaletteCategory.PREPROCESSOR, "define", Form.ITEM, "#define NAME 1"),
			new Template(PaletteCategory.PREPROCESSOR, "undef", Form.ITEM, "#undef NAME"),
			new Template(PaletteCategory.NOTES, "comment", Form.STATEMENT, "// note"));

	private final List<PaletteEntry> entries;

	private Palette(List<PaletteEntry> entries) {
		// The copy keeps later changes to the builder's list out of the palette.
		this.entries = List.copyOf(entries);
	}

	/** The standard palette: every template, then a call of every library function. Projects each one, so build it once. */
	public static Palette standard(LibraryIndex library) {
		var entries = new ArrayList<PaletteEntry>();
		for (var template : TEMPLATES) {
			entries.add(entry(template.category(), ENTRY + template.id(), template.form(), template.code()));
		}
		// Library calls come after all templates in the list, so after sorting they follow the
		// templates of their category.
		for (var function : library.functions()) {
			// A doc key starting with doc.api. puts the function in AUTOMATON; any other key puts
			// it in LIBRARY.
			var category = function.docKey().startsWith("doc.api.") ? PaletteCategory.AUTOMATON : PaletteCategory.LIBRARY;
			entries.add(call(category, function.name()));
		}
		// List.sort is stable, so this groups entries by the enum order of PaletteCategory
		// (AUTOMATON first) and keeps the insertion order inside each group.
		entries.sort((a, b) -> a.category().compareTo(b.category()));
		return new Palette(entries);
	}

	/** The entries for the completions at a place: names as values, functions as calls, each allowed by the profile. */
	public static List<PaletteEntry> live(CompletionList completions, LanguageProfile profile) {
		var entries = new ArrayList<PaletteEntry>();
		for (var item : completions.items()) {
			var name = item.label();
			// Names become Form.VALUE entries, so "count" is projected as "count;" and then
			// unwrapped to its NAME block; kinds not listed give null and are skipped.
			var entry = switch (item.kind()) {
				case VARIABLE, PARAMETER -> entry(PaletteCategory.VARIABLES, "", Form.VALUE, name);
				case ENUM_CONSTANT, MACRO -> entry(PaletteCategory.VALUES, "", Form.VALUE, name);
				case FUNCTION -> call(PaletteCategory.FUNCTIONS, name);
				// A completion with no documentation, or with a key outside doc.api., lands in
				// LIBRARY.
				case LIBRARY_FUNCTION -> call(item.documentation().filter(key -> key.startsWith("doc.api.")).isPresent()
						? PaletteCategory.AUTOMATON : PaletteCategory.LIBRARY, name);
				default -> null;
			};
			// An entry that uses no features passes, since allMatch is true on an empty set.
			if (entry != null && entry.features().stream().allMatch(profile::allows)) {
				entries.add(entry);
			}
		}
		return entries;
	}

	/** The catalogue keys of a kind's sentence, one a row: an IF has its first row, its else-if rows and its else row. */
	public static List<String> sentenceKeys(BlockKind kind) {
		return SENTENCES.get(kind);
	}

	/** Every entry, category by category. */
	public List<PaletteEntry> entries() {
		return entries;
	}

	public List<PaletteEntry> entries(PaletteCategory category) {
		// Filters on each call and returns a new list in palette order.
		return entries.stream().filter(entry -> entry.category() == category).toList();
	}

	private static Map<BlockKind, List<String>> sentences() {
		var keys = new EnumMap<BlockKind, List<String>>(BlockKind.class);
		for (var kind : BlockKind.values()) {
			var key = SENTENCE + kind.name().toLowerCase(Locale.ROOT);
			// Every kind gets its base key; IF adds key.else_if and key.else rows, and DO_WHILE
			// adds key.while for its closing line.
			keys.put(kind, switch (kind) {
				case IF -> List.of(key, key + ".else_if", key + ".else");
				case DO_WHILE -> List.of(key, key + ".while");
				default -> List.of(key);
			});
		}
		return keys;
	}

	/** A call of the function, as a statement: the text palette inserts calls as statements too. */
	private static PaletteEntry call(PaletteCategory category, String name) {
		// The code is the bare name with empty parentheses, e.g. "puts" gives "puts();"; the empty
		// key means the block's own text is its label.
		return entry(category, "", Form.STATEMENT, name + "();");
	}

	private static PaletteEntry entry(PaletteCategory category, String key, Form form, String code) {
		var block = switch (form) {
			// An ITEM is projected as a whole file, and its first top-level item is the entry's
			// block.
			case ITEM -> Projector.project(PATH, code, NO_HEADERS).items().getFirst();
			case STATEMENT -> Projector.projectFragment(PATH, code, NO_HEADERS, "").items().getFirst();
			// The ";" is appended after the code, so it shifts no offset and the unwrapped
			// expression's offsets still index the entry's code; for example, "x + 1" becomes "x +
			// 1;", and value() returns its BINARY block.
			case VALUE -> value(Projector.projectFragment(PATH, code + ";", NO_HEADERS, "").items().getFirst());
		};
		// Features are collected from the whole block tree into a fresh set, so nested blocks'
		// features count as well.
		return new PaletteEntry(category, key, code, block, features(block, EnumSet.noneOf(LanguageFeature.class)));
	}

	/** The value an expression statement holds; a statement of another kind is kept as it is. */
	private static Block value(Block statement) {
		// Takes the first block of the first slot; any other statement kind, such as RETURN, is
		// returned whole.
		return statement.kind() == BlockKind.EXPRESSION_STATEMENT ? statement.slots().getFirst().blocks().getFirst()
				: statement;
	}

	/**
	 * Walks depth-first through every slot and child, adds each block's features to the given set,
	 * and returns that same set.
	 */
	private static Set<LanguageFeature> features(Block block, Set<LanguageFeature> into) {
		into.addAll(block.features());
		for (var slot : block.slots()) {
			for (var child : slot.blocks()) {
				features(child, into);
			}
		}
		return into;
	}
}
