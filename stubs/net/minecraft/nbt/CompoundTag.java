// Plain stand-in for the host's CompoundTag.
package net.minecraft.nbt;

import java.util.*;

import org.jspecify.annotations.Nullable;

/** Named tags, in the order they were put. */
public final class CompoundTag implements Tag {
	private final Map<String, Tag> tags = new LinkedHashMap<>();

	public @Nullable Tag get(String key) { return tags.get(key); }

	public boolean contains(String key) { return tags.containsKey(key); }

	public @Nullable Tag put(String key, Tag tag) { return tags.put(key, tag); }

	public @Nullable Tag remove(String key) { return tags.remove(key); }

	public Set<String> keySet() { return tags.keySet(); }

	public boolean isEmpty() { return tags.isEmpty(); }

	/** Puts copies of {@code other}'s tags, merging nested compounds. */
	public CompoundTag merge(CompoundTag other) {
		other.tags.forEach((key, tag) -> {
			if (tag instanceof CompoundTag inner && tags.get(key) instanceof CompoundTag mine) mine.merge(inner);
			else tags.put(key, tag.copy());
		});
		return this;
	}

	public CompoundTag copy() { return new CompoundTag().merge(this); }

	public boolean equals(Object o) { return o instanceof CompoundTag other && tags.equals(other.tags); }

	public int hashCode() { return tags.hashCode(); }

	/**
	 * Prints Java's map form, not the SNBT text the game writes.
	 */
	public String toString() { return tags.toString(); }
}
