package telretra.lang.blocks;

/** What a field of a block holds; the lowercase names are sentence placeholders. */
public enum FieldRole {
	/** An attribute specifier, {@code [[...]]}. */
	ATTRIBUTE,
	/** The {@code ...} of a variadic parameter list. */
	ELLIPSIS,
	/** A parenthesis of a declarator; not focusable. */
	GROUP,
	/** The header an include or embed names. */
	HEADER,
	/**
	 * Placeholder names are these names lowercased, so renaming a constant breaks every sentence
	 * that names its placeholder.
	 */
	KEYWORD,
	LITERAL,
	NAME,
	/** A comment trailing the block on its line. */
	NOTE,
	OPERATOR,
	/** The {@code *} of a pointer declarator. */
	POINTER,
	/** Text kept as written: raw code, a comment, a directive's tail. */
	TEXT
}
