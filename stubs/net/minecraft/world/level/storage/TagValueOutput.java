// Plain stand-in for the host's TagValueOutput.
package net.minecraft.world.level.storage;

import com.mojang.serialization.*;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.*;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput implements ValueOutput {
	private final ProblemReporter problems;
	private final CompoundTag tag;

	private TagValueOutput(ProblemReporter problems, CompoundTag tag) {
		this.problems = problems;
		this.tag = tag;
	}

	/**
	 * The registries are ignored and values encode with plain NbtOps, unlike the game, which
	 * encodes with ops that know the registries.
	 */
	public static TagValueOutput createWithContext(ProblemReporter problems, HolderLookup.Provider registries) {
		return new TagValueOutput(problems, new CompoundTag());
	}

	public static TagValueOutput createWithoutContext(ProblemReporter problems) {
		return new TagValueOutput(problems, new CompoundTag());
	}

	public CompoundTag buildResult() { return tag; }

	private <T> DataResult<Tag> encode(String what, Codec<T> codec, T value) {
		DataResult<Tag> result = codec.encodeStart(NbtOps.INSTANCE, value);
		result.error().ifPresent(e -> problems.report("Cannot write " + what + ": " + e.message()));
		return result;
	}

	public <T> void store(String key, Codec<T> codec, T value) {
		encode(key, codec, value).result().ifPresent(t -> tag.put(key, t));
	}

	public <T> void store(MapCodec<T> codec, T value) {
		encode("fields", codec.codec(), value).result().ifPresent(t -> tag.merge((CompoundTag) t));
	}

	public ValueOutput child(String key) {
		CompoundTag child = new CompoundTag();
		tag.put(key, child);
		return new TagValueOutput(problems, child);
	}

	public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
		ListTag list = new ListTag();
		tag.put(key, list);
		return value -> encode(key, codec, value).result().ifPresent(list::add);
	}
}
