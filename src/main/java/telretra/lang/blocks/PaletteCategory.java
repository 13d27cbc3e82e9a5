package telretra.lang.blocks;

/**
 * A drawer of the block palette; the lowercase names form the title keys
 * {@code ui.telretra.blocks.category.<name>}. The order is the one the themes give their fills and
 * glyphs in.
 */
public enum PaletteCategory {
	/** The bot's own functions. */
	AUTOMATON,
	/** The C library's functions. */
	LIBRARY,
	/**
	 * Palette.standard sorts its entries in this order, so moving a constant moves both its drawer
	 * and its theme look.
	 */
	FUNCTIONS,
	VARIABLES,
	/** Choices and jumps. */
	CONTROL,
	LOOPS,
	/** Comparisons and truth values. */
	LOGIC,
	MATH,
	/** Literals and names. */
	VALUES,
	ARRAYS,
	POINTERS,
	/** Structures, enumerations, type names and sizes. */
	TYPES,
	PREPROCESSOR,
	/** Comments. */
	NOTES
}
