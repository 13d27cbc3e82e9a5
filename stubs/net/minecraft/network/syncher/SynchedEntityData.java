// Plain stand-in for the host's SynchedEntityData.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** An entity's values that the client sees; in-process, both sides read the same store. */
public final class SynchedEntityData {
	private static final AtomicInteger IDS = new AtomicInteger();
	private final Map<EntityDataAccessor<?>, Object> values;

	private SynchedEntityData(Map<EntityDataAccessor<?>, Object> values) { this.values = values; }

	/**
	 * Ignores owner and counts globally, unlike the game's per-class ids.
	 */
	public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
		return new EntityDataAccessor<>(IDS.getAndIncrement(), serializer);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(EntityDataAccessor<T> accessor) {
		if (!values.containsKey(accessor)) throw new IllegalArgumentException("Undefined entity data " + accessor);
		return (T) values.get(accessor);
	}

	public <T> void set(EntityDataAccessor<T> accessor, T value) {
		get(accessor);
		// No dirty mark or change callback to the entity, unlike the game.
		values.put(accessor, value);
	}

	public static final class Builder {
		private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

		public <T> Builder define(EntityDataAccessor<T> accessor, T initial) {
			values.put(accessor, initial);
			return this;
		}

		public SynchedEntityData build() { return new SynchedEntityData(values); }
	}
}
