package telretra.lang.blocks;

/** A part of a block document that covers the text {@code [start, end)}. */
public interface Ranged {

	/**
	 * Inclusive start offset; end() minus start() is the covered length.
	 */
	int start();

	/** The exclusive end offset. */
	int end();
}
