// Plain stand-in for the host's IntegerProperty.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.stream.IntStream;

/** A property over the whole numbers from a least to a greatest, named by their digits. */
public final class IntegerProperty extends Property<Integer> {
	private final List<Integer> values;

	private IntegerProperty(String name, List<Integer> values) {
		super(name);
		this.values = values;
	}

	public static IntegerProperty create(String name, int min, int max) {
		// No range checks here; the game rejects a negative min, or a max not above min.
		return new IntegerProperty(name, IntStream.rangeClosed(min, max).boxed().toList());
	}

	public List<Integer> getPossibleValues() { return values; }

	public String getName(Integer value) { return value.toString(); }
}
