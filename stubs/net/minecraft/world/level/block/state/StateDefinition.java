// Plain stand-in for the host's StateDefinition.
package net.minecraft.world.level.block.state;

import java.util.*;

import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/** Every state of one owner: one per combination of its properties' values, made once. */
public final class StateDefinition<O, S> {
	private final List<Property<?>> properties;
	private final Map<Map<Property<?>, Comparable<?>>, S> states = new LinkedHashMap<>();

	private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
		// Properties keep the order added; the game sorts them by name, so state order, any() and
		// Block.getId indices can differ.
		this.properties = List.copyOf(properties);
		List<Map<Property<?>, Comparable<?>>> all = new ArrayList<>(List.of(Map.of()));
		for (Property<?> property : properties) {
			List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
			for (Map<Property<?>, Comparable<?>> values : all)
				for (Comparable<?> value : property.getPossibleValues()) {
					Map<Property<?>, Comparable<?>> more = new LinkedHashMap<>(values);
					more.put(property, value);
					next.add(more);
				}
			all = next;
		}
		for (Map<Property<?>, Comparable<?>> values : all) states.put(values, factory.create(owner, Map.copyOf(values), this));
	}

	/** The first state: every property at its first value. */
	public S any() { return states.values().iterator().next(); }

	public List<Property<?>> getProperties() { return properties; }

	public @Nullable Property<?> getProperty(String name) {
		for (Property<?> property : properties) if (property.getName().equals(name)) return property;
		return null;
	}

	public List<S> getPossibleStates() { return List.copyOf(states.values()); }

	/** The state with exactly these values. */
	public S state(Map<Property<?>, Comparable<?>> values) {
		S state = states.get(values);
		if (state == null) throw new IllegalArgumentException("No state " + values);
		return state;
	}

	@FunctionalInterface
	public interface Factory<O, S> {
		S create(O owner, Map<Property<?>, Comparable<?>> values, StateDefinition<O, S> definition);
	}

	public static final class Builder<O, S> {
		private final O owner;
		private final List<Property<?>> properties = new ArrayList<>();

		public Builder(O owner) { this.owner = owner; }

		/**
		 * Duplicates are accepted and listed twice; the game's builder throws on a repeated
		 * property name.
		 */
		public Builder<O, S> add(Property<?>... added) {
			properties.addAll(List.of(added));
			return this;
		}

		public StateDefinition<O, S> create(Factory<O, S> factory) {
			return new StateDefinition<>(owner, properties, factory);
		}
	}
}
