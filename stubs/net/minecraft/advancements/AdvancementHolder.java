// Plain stand-in for the host's AdvancementHolder.
package net.minecraft.advancements;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** An advancement known by its id: its parent, its title and its criteria as the pack writes them. */
public record AdvancementHolder(Identifier id, @Nullable Identifier parent, Component title, Map<String, JsonObject> criteria) {
	/** Reads an advancement file; its title is a translated component. */
	public static AdvancementHolder read(Identifier id, JsonObject json) {
		// Needs a display title; host advancements may omit display.
		return new AdvancementHolder(id, json.has("parent") ? Identifier.parse(json.get("parent").getAsString()) : null,
			Component.translatable(json.getAsJsonObject("display").getAsJsonObject("title").get("translate").getAsString()),
			json.getAsJsonObject("criteria").entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getAsJsonObject())));
	}
}
