// Plain stand-in for the loader's AttachmentType.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** A value kept on an entity, saved with it through {@code codec} when it has one. */
public final class AttachmentType<T> {
	private final Supplier<T> initial;
	private final @Nullable MapCodec<T> codec;
	private final boolean copyOnDeath;

	private AttachmentType(Supplier<T> initial, @Nullable MapCodec<T> codec, boolean copyOnDeath) {
		this.initial = initial;
		this.codec = codec;
		this.copyOnDeath = copyOnDeath;
	}

	public static <T> Builder<T> builder(Supplier<T> initial) { return new Builder<>(initial); }

	public T create() { return initial.get(); }

	public @Nullable MapCodec<T> codec() { return codec; }

	public boolean copyOnDeath() { return copyOnDeath; }

	public static final class Builder<T> {
		private final Supplier<T> initial;
		private @Nullable MapCodec<T> codec;
		private boolean copyOnDeath;

		private Builder(Supplier<T> initial) { this.initial = initial; }

		public Builder<T> serialize(MapCodec<T> codec) {
			this.codec = codec;
			return this;
		}

		public Builder<T> copyOnDeath() {
			copyOnDeath = true;
			return this;
		}

		public AttachmentType<T> build() { return new AttachmentType<>(initial, codec, copyOnDeath); }
	}
}
