// Plain stand-in for the host's EntityPredicate.
package net.minecraft.advancements.predicates.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.advancements.predicates.ContextAwarePredicate;

public final class EntityPredicate {
	/** Reads any object as the predicate that matches every player. */
	public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = MapCodec.unit(ContextAwarePredicate::new).codec();

	private EntityPredicate() {}
}
