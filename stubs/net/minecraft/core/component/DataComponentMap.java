// Plain stand-in for the host's DataComponentMap.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record DataComponentMap(Map<DataComponentType<?>, Object> values) implements DataComponentGetter {
	@SuppressWarnings("unchecked")
	public <T> @Nullable T get(DataComponentType<? extends T> type) { return (T) values.get(type); }

	public static final class Builder {
		private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

		public <T> Builder set(DataComponentType<T> type, T value) {
			// Null is stored, so build then throws; the game's builder removes the component
			// instead.
			values.put(type, value);
			return this;
		}

		public DataComponentMap build() { return new DataComponentMap(Map.copyOf(values)); }
	}
}
