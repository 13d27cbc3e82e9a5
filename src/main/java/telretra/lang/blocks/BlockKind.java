package telretra.lang.blocks;

/**
 * What a block stands for; {@link Palette#sentenceKeys} gives each kind its sentence. The groups
 * are contiguous: {@link SlotShape} takes the statements, expressions and directives as ranges.
 */
public enum BlockKind {
	// Declarations
	FUNCTION,
	PROTOTYPE,
	VARIABLE,
	TYPEDEF,
	DECLARATOR,
	PARAMETER,
	STRUCT,
	UNION,
	ENUM,
	MEMBER,
	ENUMERATOR,
	STATIC_ASSERT,
	ATTRIBUTE_DECLARATION,

	// Types
	TYPE,
	TYPEOF,
	ALIGNAS,
	BIT_INT,

	// Statements
	COMPOUND,
	EXPRESSION_STATEMENT,
	SET,
	CHANGE,
	INCREMENT_STATEMENT,
	CALL_STATEMENT,
	IF,
	SWITCH,
	WHILE,
	DO_WHILE,
	FOR,
	BREAK,
	CONTINUE,
	RETURN,
	GOTO,
	EMPTY,
	LABEL,
	CASE,
	/**
	 * DEFAULT closes the range SlotShape takes as statements, so a statement kind added after it
	 * fits no body.
	 */
	DEFAULT,

	// Expressions
	INTEGER,
	FLOATING,
	CHARACTER,
	STRING,
	BOOLEAN,
	NULLPTR,
	NAME,
	UNARY,
	ADDRESS_OF,
	DEREFERENCE,
	INCREMENT,
	BINARY,
	ASSIGN,
	CONDITIONAL,
	CALL,
	SUBSCRIPT,
	MEMBER_ACCESS,
	CAST,
	SIZEOF,
	ALIGNOF,
	/**
	 * COMMA closes the range SlotShape takes as expressions; GENERIC and COMPOUND_LITERAL are
	 * added by name, and the kinds between fit only their own slots.
	 */
	COMMA,
	GENERIC,
	ASSOCIATION,
	COMPOUND_LITERAL,
	INITIALIZER_LIST,
	DESIGNATION,

	// Directive lines
	INCLUDE,
	DEFINE,
	UNDEF,
	PRAGMA,
	EMBED,
	ERROR,
	WARNING,
	LINE,
	/**
	 * CONDITIONAL_LINE closes the directive range that every row slot takes.
	 */
	CONDITIONAL_LINE,

	// Text the projector keeps whole
	COMMENT,
	MACRO_USE,
	RAW
}
