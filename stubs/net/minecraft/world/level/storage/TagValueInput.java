// Plain stand-in for the host's TagValueInput.
package net.minecraft.world.level.storage;

import com.mojang.serialization.*;

import java.util.*;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.*;
import net.minecraft.util.ProblemReporter;

public final class TagValueInput implements ValueInput {
	private final ProblemReporter problems;
	private final CompoundTag tag;

	private TagValueInput(ProblemReporter problems, CompoundTag tag) {
		this.problems = problems;
		this.tag = tag;
	}

	/**
	 * The registries are ignored: values decode with plain NbtOps, where the game decodes with ops
	 * that can look up registry entries.
	 */
	public static ValueInput create(ProblemReporter problems, HolderLookup.Provider registries, CompoundTag tag) {
		return new TagValueInput(problems, tag);
	}

	private <T> Optional<T> decode(String what, Codec<T> codec, Tag value) {
		DataResult<T> result = codec.parse(NbtOps.INSTANCE, value);
		result.error().ifPresent(e -> problems.report("Cannot read " + what + ": " + e.message()));
		return result.result();
	}

	public <T> Optional<T> read(String key, Codec<T> codec) {
		Tag value = tag.get(key);
		return value == null ? Optional.empty() : decode(key, codec, value);
	}

	public <T> Optional<T> read(MapCodec<T> codec) { return decode("fields", codec.codec(), tag); }

	public ValueInput childOrEmpty(String key) {
		return new TagValueInput(problems, tag.get(key) instanceof CompoundTag child ? child : new CompoundTag());
	}

	public <T> List<T> listOrEmpty(String key, Codec<T> codec) {
		List<T> values = new ArrayList<>();
		if (tag.get(key) instanceof ListTag list) for (Tag entry : list) decode(key, codec, entry).ifPresent(values::add);
		return values;
	}
}
