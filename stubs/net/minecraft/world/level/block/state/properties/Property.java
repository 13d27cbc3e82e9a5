// Plain stand-in for the host's block state Property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named block state property and its possible values. */
public abstract class Property<T extends Comparable<T>> {
	private final String name;

	protected Property(String name) { this.name = name; }

	public String getName() { return name; }

	public abstract List<T> getPossibleValues();

	/** The value's name as saved. */
	public abstract String getName(T value);

	public Optional<T> getValue(String name) {
		return getPossibleValues().stream().filter(v -> getName(v).equals(name)).findFirst();
	}

	public String toString() { return name; }
}
