package telretra.lang.blocks;

import java.util.List;

/** A typed hole of a block, holding child blocks in text order; empty when nothing is written there. */
public record Slot(SlotRole role, SlotShape shape, int start, int end, List<Block> blocks) implements Ranged {

	public Slot {
		// The copy is unmodifiable, and a null block throws.
		blocks = List.copyOf(blocks);
	}

	/** Whether the slot holds no block. */
	public boolean isEmpty() {
		return blocks.isEmpty();
	}
}
