// Plain stand-in for the host library's JsonOps.
package com.mojang.serialization;

import com.google.gson.*;

import java.util.*;

public final class JsonOps implements DynamicOps<JsonElement> {
	/**
	 * This stub offers only this instance, while the library also has a second instance,
	 * JsonOps.COMPRESSED.
	 */
	public static final JsonOps INSTANCE = new JsonOps();

	private JsonOps() {}

	public JsonElement empty() { return JsonNull.INSTANCE; }

	public JsonElement createNumeric(Number value) { return new JsonPrimitive(value); }

	public JsonElement createString(String value) { return new JsonPrimitive(value); }

	public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }

	public JsonElement createList(List<JsonElement> values) {
		JsonArray array = new JsonArray();
		values.forEach(array::add);
		return array;
	}

	public JsonElement createMap(Map<String, JsonElement> values) {
		JsonObject object = new JsonObject();
		values.forEach(object::add);
		return object;
	}

	public DataResult<Number> getNumberValue(JsonElement input) {
		if (input instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber());
		if (input instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
		return DataResult.error(() -> "Not a number: " + input);
	}

	public DataResult<String> getStringValue(JsonElement input) {
		return input instanceof JsonPrimitive p && p.isString() ? DataResult.success(p.getAsString())
			: DataResult.error(() -> "Not a string: " + input);
	}

	public DataResult<List<JsonElement>> getList(JsonElement input) {
		return input instanceof JsonArray array ? DataResult.success(array.asList())
			: DataResult.error(() -> "Not a list: " + input);
	}

	public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
		return input instanceof JsonObject object ? DataResult.success(new LinkedHashMap<>(object.asMap()))
			: DataResult.error(() -> "Not an object: " + input);
	}
}
