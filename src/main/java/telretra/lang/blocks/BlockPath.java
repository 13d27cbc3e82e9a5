package telretra.lang.blocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The address of a block in a {@link BlockDocument}: the index of a top-level item, then for each
 * level below a slot index and the index of the block in that slot.
 */
public record BlockPath(List<Integer> steps) {

	public BlockPath {
		steps = List.copyOf(steps);
		// A path is the item index plus two steps per level, so its length is odd: [2] is item 2,
		// and [2, 0, 1] is the second block in slot 0 of item 2.
		if (steps.size() % 2 == 0) {
			throw new IllegalArgumentException("A block path has an item and slot-index pairs: " + steps);
		}
	}

	public static BlockPath of(int... steps) {
		return new BlockPath(Arrays.stream(steps).boxed().toList());
	}

	/** The path of the block at {@code index} in slot {@code slot} of this block. */
	public BlockPath child(int slot, int index) {
		var longer = new ArrayList<>(steps);
		longer.add(slot);
		longer.add(index);
		return new BlockPath(longer);
	}

	/** Whether the path names a top-level item. */
	public boolean isTop() {
		return steps.size() == 1;
	}

	/** The block whose slot holds this one; only for paths below the top. */
	public BlockPath parent() {
		// On a top path this asks for subList(0, -1), which throws.
		return new BlockPath(steps.subList(0, steps.size() - 2));
	}

	/** The index of the slot of the parent that holds this block; only for paths below the top. */
	public int slot() {
		// On a top path this reads index -1, which throws.
		return steps.get(steps.size() - 2);
	}

	/** The index of the block among its siblings. */
	public int index() {
		return steps.getLast();
	}
}
