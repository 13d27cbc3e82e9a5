package telretra.lang.blocks;

/** A leaf of a block: one token or run of the text, such as a keyword, a name or a comment. */
public record Field(FieldRole role, int start, int end, String text) implements Ranged {
}
