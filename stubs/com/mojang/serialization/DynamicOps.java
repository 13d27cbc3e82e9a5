// Plain stand-in for the host library's DynamicOps.
package com.mojang.serialization;

import java.util.*;

/** One data format (a tree of maps, lists, numbers and strings) that codecs read and write. */
public interface DynamicOps<T> {
	T createNumeric(Number value);

	T createString(String value);

	T createList(List<T> values);

	T createMap(Map<String, T> values);

	DataResult<Number> getNumberValue(T input);

	DataResult<String> getStringValue(T input);

	DataResult<List<T>> getList(T input);

	DataResult<Map<String, T>> getMap(T input);

	/** The value that holds nothing. */
	T empty();

	/** {@code value} in place of {@code prefix}, which must hold nothing. */
	default DataResult<T> mergeToPrimitive(T prefix, T value) {
		return prefix.equals(empty()) ? DataResult.success(value) : DataResult.error(() -> "Cannot write " + value + " onto " + prefix);
	}

	default T createBoolean(boolean value) { return createNumeric((byte) (value ? 1 : 0)); }

	/** {@code input} rewritten in {@code out}'s format. */
	default <U> U convertTo(DynamicOps<U> out, T input) {
		if (getMap(input).result().orElse(null) instanceof Map<String, T> map) {
			Map<String, U> converted = new LinkedHashMap<>();
			map.forEach((k, v) -> converted.put(k, convertTo(out, v)));
			return out.createMap(converted);
		}
		if (getList(input).result().orElse(null) instanceof List<T> list)
			return out.createList(list.stream().map(v -> convertTo(out, v)).toList());
		if (getStringValue(input).result().orElse(null) instanceof String s) return out.createString(s);
		if (getNumberValue(input).result().orElse(null) instanceof Number n) return out.createNumeric(n);
		// A boolean becomes a number and JSON null an empty map; DFU's JsonOps keeps both kinds.
		return out.createMap(Map.of());
	}
}
