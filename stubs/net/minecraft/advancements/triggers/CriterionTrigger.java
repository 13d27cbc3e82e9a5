// Plain stand-in for the host's CriterionTrigger.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;

/** A kind of advancement criterion, with the codec of its conditions. */
public interface CriterionTrigger<T> {
	Codec<T> codec();
}
