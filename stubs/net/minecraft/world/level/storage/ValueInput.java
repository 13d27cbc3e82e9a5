// Plain stand-in for the host's ValueInput.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Optional;

/** Reads saved fields; a missing or unreadable field reads as empty. */
public interface ValueInput {
	<T> Optional<T> read(String key, Codec<T> codec);

	/** The whole map read as one value. */
	<T> Optional<T> read(MapCodec<T> codec);

	ValueInput childOrEmpty(String key);

	/** The list's entries that read; the others are skipped. */
	<T> List<T> listOrEmpty(String key, Codec<T> codec);

	default Optional<Integer> getInt(String key) { return read(key, Codec.INT); }

	default int getIntOr(String key, int fallback) { return getInt(key).orElse(fallback); }

	default byte getByteOr(String key, byte fallback) { return read(key, Codec.BYTE).orElse(fallback); }

	default boolean getBooleanOr(String key, boolean fallback) { return read(key, Codec.BOOL).orElse(fallback); }

	default Optional<String> getString(String key) { return read(key, Codec.STRING); }
}
