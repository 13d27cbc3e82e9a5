// Plain stand-in for the host's ValueOutput.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import org.jspecify.annotations.Nullable;

/** Writes saved fields; a value that does not encode is reported and left out. */
public interface ValueOutput {
	<T> void store(String key, Codec<T> codec, T value);

	/** Merges the map's fields into this one. */
	<T> void store(MapCodec<T> codec, T value);

	ValueOutput child(String key);

	<T> TypedOutputList<T> list(String key, Codec<T> codec);

	default <T> void storeNullable(String key, Codec<T> codec, @Nullable T value) {
		if (value != null) store(key, codec, value);
	}

	default void putInt(String key, int value) { store(key, Codec.INT, value); }

	default void putByte(String key, byte value) { store(key, Codec.BYTE, value); }

	default void putBoolean(String key, boolean value) { store(key, Codec.BOOL, value); }

	default void putString(String key, String value) { store(key, Codec.STRING, value); }

	interface TypedOutputList<T> {
		void add(T value);
	}
}
