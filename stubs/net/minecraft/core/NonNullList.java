// Plain stand-in for the host's NonNullList.
package net.minecraft.core;

import java.util.*;

/** A fixed-size list whose empty slots hold a default value. */
public final class NonNullList<E> extends AbstractList<E> {
	private final List<E> items;

	private NonNullList(List<E> items) { this.items = items; }

	public static <E> NonNullList<E> withSize(int size, E fill) {
		return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, fill)));
	}

	public E get(int index) { return items.get(index); }

	/**
	 * Accepts null here; Minecraft's NonNullList rejects it.
	 */
	public E set(int index, E value) { return items.set(index, value); }

	public int size() { return items.size(); }
}
