package telretra.lang.blocks;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/** The form of a slot: how its blocks stand in the text and which kinds of block fit in it. */
public enum SlotShape {
	/** A file's items, one a row. */
	DECLARATIONS(true, Kinds.DECLARATIONS),
	/** A body's items, one a row. */
	STATEMENTS(true, Kinds.STATEMENTS),
	/** A struct's or union's members, one a row. */
	MEMBERS(true, Kinds.MEMBERS),
	/** An enum's enumerators, one a row, each followed by a comma. */
	ENUMERATORS(true, Kinds.rows(Kinds.of(BlockKind.ENUMERATOR))),
	/**
	 * Shapes from here on are horizontal: they take neither comments nor directive lines.
	 */
	ARGUMENTS(false, Kinds.EXPRESSIONS),
	ASSOCIATIONS(false, Kinds.of(BlockKind.ASSOCIATION)),
	/** The first clause of a {@code for}: a declaration or an expression. */
	CLAUSE(false, Kinds.CLAUSE),
	/** A value read as true or false. */
	CONDITION(false, Kinds.EXPRESSIONS),
	DECLARATORS(false, Kinds.of(BlockKind.DECLARATOR)),
	ENTRIES(false, Kinds.ENTRIES),
	INITIALIZER(false, Kinds.INITIALIZER),
	PARAMETERS(false, Kinds.of(BlockKind.PARAMETER)),
	TYPE(false, Kinds.TYPES),
	VALUE(false, Kinds.EXPRESSIONS);

	private final boolean vertical;
	private final Set<BlockKind> fits;

	SlotShape(boolean vertical, Set<BlockKind> fits) {
		this.vertical = vertical;
		this.fits = fits;
	}

	/** Whether the slot lists its blocks in rows, as a body does. */
	public boolean isVertical() {
		return vertical;
	}

	/** Whether a block of the kind may stand in a slot of this shape. */
	public boolean fits(BlockKind kind) {
		return fits.contains(kind);
	}

	/** The kinds each shape takes; raw text and macro uses fit anywhere. */
	private static final class Kinds {
		/**
		 * Must stay declared before the sets below, because rows reads it while they are built.
		 * Declared later it would still be null there. EnumSet.range is inclusive and follows the
		 * BlockKind order.
		 */
		static final Set<BlockKind> DIRECTIVES = EnumSet.range(BlockKind.INCLUDE, BlockKind.CONDITIONAL_LINE);
		/**
		 * INTEGER to COMMA, plus GENERIC and COMPOUND_LITERAL. ASSOCIATION, INITIALIZER_LIST and
		 * DESIGNATION fit only the shapes that name them.
		 */
		static final Set<BlockKind> EXPRESSIONS = of(EnumSet.range(BlockKind.INTEGER, BlockKind.COMMA),
				BlockKind.GENERIC, BlockKind.COMPOUND_LITERAL);
		static final Set<BlockKind> TAGS = EnumSet.of(BlockKind.STRUCT, BlockKind.UNION, BlockKind.ENUM);
		static final Set<BlockKind> DECLARATIONS = rows(of(TAGS, BlockKind.FUNCTION, BlockKind.PROTOTYPE,
				BlockKind.VARIABLE, BlockKind.TYPEDEF, BlockKind.STATIC_ASSERT, BlockKind.ATTRIBUTE_DECLARATION));
		/**
		 * COMPOUND to DEFAULT covers every statement kind. Declarations other than FUNCTION join,
		 * so a function never nests in a body.
		 */
		static final Set<BlockKind> STATEMENTS = rows(of(EnumSet.range(BlockKind.COMPOUND, BlockKind.DEFAULT),
				BlockKind.PROTOTYPE, BlockKind.VARIABLE, BlockKind.TYPEDEF, BlockKind.STRUCT, BlockKind.UNION,
				BlockKind.ENUM, BlockKind.STATIC_ASSERT, BlockKind.ATTRIBUTE_DECLARATION));
		static final Set<BlockKind> MEMBERS = rows(of(EnumSet.of(BlockKind.MEMBER, BlockKind.STRUCT, BlockKind.UNION),
				BlockKind.STATIC_ASSERT));
		/**
		 * The first clause of a for is an expression or a variable declaration.
		 */
		static final Set<BlockKind> CLAUSE = of(EXPRESSIONS, BlockKind.VARIABLE);
		static final Set<BlockKind> INITIALIZER = of(EXPRESSIONS, BlockKind.INITIALIZER_LIST);
		/**
		 * Builds on INITIALIZER, so entries take values, nested braces, designations and embed
		 * lines.
		 */
		static final Set<BlockKind> ENTRIES = of(INITIALIZER, BlockKind.DESIGNATION, BlockKind.EMBED);
		static final Set<BlockKind> TYPES = of(TAGS, BlockKind.TYPE, BlockKind.TYPEOF, BlockKind.ALIGNAS,
				BlockKind.BIT_INT);

		static Set<BlockKind> of(BlockKind... kinds) {
			return of(EnumSet.noneOf(BlockKind.class), kinds);
		}

		static Set<BlockKind> of(Set<BlockKind> base, BlockKind... kinds) {
			// Every set starts from RAW and MACRO_USE, so those two fit every shape. COMMENT fits
			// only through rows.
			var all = EnumSet.of(BlockKind.RAW, BlockKind.MACRO_USE);
			all.addAll(base);
			all.addAll(Arrays.asList(kinds));
			return all;
		}

		/** A vertical slot also takes comments and directive lines. */
		static Set<BlockKind> rows(Set<BlockKind> kinds) {
			// Copies, so the set passed in stays unchanged.
			var all = EnumSet.copyOf(kinds);
			all.addAll(DIRECTIVES);
			all.add(BlockKind.COMMENT);
			return all;
		}
	}
}
