// Plain stand-in for the host's NbtOps.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.*;

public final class NbtOps implements DynamicOps<Tag> {
	public static final NbtOps INSTANCE = new NbtOps();

	private NbtOps() {}

	public Tag empty() { return EndTag.INSTANCE; }

	/**
	 * Keeps the given Number as it is; the game's NbtOps turns any number into a double tag.
	 */
	public Tag createNumeric(Number value) { return new NumericTag(value); }

	public Tag createString(String value) { return new StringTag(value); }

	public Tag createList(List<Tag> values) {
		ListTag list = new ListTag();
		list.addAll(values);
		return list;
	}

	public Tag createMap(Map<String, Tag> values) {
		CompoundTag tag = new CompoundTag();
		values.forEach(tag::put);
		return tag;
	}

	public DataResult<Number> getNumberValue(Tag input) {
		return input instanceof NumericTag(Number n) ? DataResult.success(n) : DataResult.error(() -> "Not a number: " + input);
	}

	public DataResult<String> getStringValue(Tag input) {
		return input instanceof StringTag(String s) ? DataResult.success(s) : DataResult.error(() -> "Not a string: " + input);
	}

	public DataResult<List<Tag>> getList(Tag input) {
		return input instanceof ListTag list ? DataResult.success(Collections.unmodifiableList(list)) : DataResult.error(() -> "Not a list: " + input);
	}

	public DataResult<Map<String, Tag>> getMap(Tag input) {
		if (!(input instanceof CompoundTag tag)) return DataResult.error(() -> "Not a compound: " + input);
		Map<String, Tag> map = new java.util.LinkedHashMap<>();
		tag.keySet().forEach(key -> map.put(key, tag.get(key)));
		return DataResult.success(map);
	}
}
