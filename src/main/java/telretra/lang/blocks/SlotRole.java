package telretra.lang.blocks;

/** What a slot of a block stands for; the lowercase names are sentence placeholders. */
public enum SlotRole {
	/**
	 * Placeholder names are these names lowercased, for example {condition}, so renaming a
	 * constant breaks sentences.
	 */
	ARGUMENTS,
	ARRAY,
	ASSOCIATIONS,
	BODY,
	CALLEE,
	CONDITION,
	DECLARATORS,
	ELSE,
	ENTRIES,
	ENUMERATORS,
	INDEX,
	INIT,
	INITIALIZER,
	LEFT,
	MEMBERS,
	MESSAGE,
	OBJECT,
	OPERAND,
	PARAMETERS,
	RIGHT,
	SIZE,
	SPECIFIER,
	STEP,
	TARGET,
	THEN,
	TYPE,
	VALUE,
	WIDTH
}
