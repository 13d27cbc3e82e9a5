// Plain stand-in for the host's PlayerAdvancements.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.util.*;
import java.util.function.Predicate;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** A player's granted criteria of each advancement, by id; saved with the player. */
public final class PlayerAdvancements {
	public static final Codec<Map<String, List<String>>> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf());

	private final ServerPlayer player;
	private final Map<String, List<String>> granted = new HashMap<>();

	public PlayerAdvancements(ServerPlayer player) { this.player = player; }

	public Map<String, List<String>> granted() { return granted; }

	public void load(Map<String, List<String>> saved) { saved.forEach((id, names) -> granted.put(id, new ArrayList<>(names))); }

	public boolean isDone(AdvancementHolder advancement) {
		return granted.getOrDefault(advancement.id().toString(), List.of()).containsAll(advancement.criteria().keySet());
	}

	/**
	 * Grants the criteria of trigger {@code type} of the unfinished advancements whose conditions pass;
	 * an advancement this finishes is announced in the chat.
	 */
	public void award(Identifier type, Predicate<JsonElement> passes) {
		for (AdvancementHolder advancement : player.getServer().advancements().values()) {
			if (isDone(advancement)) continue;
			advancement.criteria().forEach((name, criterion) -> {
				if (!granted.getOrDefault(advancement.id().toString(), List.of()).contains(name)
						&& Identifier.parse(criterion.get("trigger").getAsString()).equals(type)
						&& passes.test(criterion.has("conditions") ? criterion.get("conditions") : new JsonObject()))
					granted.computeIfAbsent(advancement.id().toString(), id -> new ArrayList<>()).add(name);
			});
			// Announced to every player whatever the advancement's display says, unlike the game,
			// which checks its announce flag and a game rule.
			if (isDone(advancement)) for (ServerPlayer each : player.getServer().getPlayerList().getPlayers())
				each.sendSystemMessage(Component.translatable("chat.type.advancement.task", player.getName(),
					Component.literal("[").append(advancement.title()).append("]")));
		}
	}
}
