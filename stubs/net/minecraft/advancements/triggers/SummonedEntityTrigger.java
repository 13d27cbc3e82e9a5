// Plain stand-in for the host's SummonedEntityTrigger.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.advancements.predicates.ContextAwarePredicate;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Fires when a player summons an entity; its criteria match any entity. */
public final class SummonedEntityTrigger extends SimpleCriterionTrigger<SummonedEntityTrigger.Instance> {
	public Codec<Instance> codec() { return MapCodec.unit(() -> new Instance(Optional.empty())).codec(); }

	/**
	 * The entity is ignored, unlike the host's trigger.
	 */
	public void trigger(ServerPlayer player, Entity entity) { trigger(player, instance -> true); }

	public record Instance(Optional<ContextAwarePredicate> player) implements SimpleInstance {}
}
