// Plain stand-in for the host's EntityType.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** One kind of entity: how to make one and its size. */
public final class EntityType<T extends Entity> {
	private final EntityFactory<T> factory;
	private final float width, height;
	private final @Nullable ResourceKey<EntityType<?>> key;

	private EntityType(EntityFactory<T> factory, float width, float height, @Nullable ResourceKey<EntityType<?>> key) {
		this.factory = factory;
		this.width = width;
		this.height = height;
		this.key = key;
	}

	/** A new entity of this type in {@code level}, not yet added to it. */
	public @Nullable T create(Level level, EntitySpawnReason reason) { return factory.create(this, level); }

	public float getWidth() { return width; }

	public float getHeight() { return height; }

	public String getDescriptionId() {
		Identifier id = key != null ? key.identifier() : BuiltInRegistries.ENTITY_TYPE.getKey(this);
		return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath();
	}

	@FunctionalInterface
	public interface EntityFactory<T extends Entity> {
		T create(EntityType<T> type, Level level);
	}

	public static final class Builder<T extends Entity> {
		private final EntityFactory<T> factory;
		private float width = 0.6f, height = 1.8f;

		private Builder(EntityFactory<T> factory) { this.factory = factory; }

		/**
		 * The category is dropped here; the game's type keeps it.
		 */
		public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
			return new Builder<>(factory);
		}

		public Builder<T> sized(float width, float height) {
			this.width = width;
			this.height = height;
			return this;
		}

		/** How often the entity is sent to clients; in-process there is nothing to send. */
		public Builder<T> updateInterval(int ticks) { return this; }

		public EntityType<T> build(@Nullable ResourceKey<EntityType<?>> key) {
			return new EntityType<>(factory, width, height, key);
		}
	}
}
