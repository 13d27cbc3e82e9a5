// Plain stand-in for the host's DataComponentType.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

/** One kind of value an item stack may carry, saved under {@code name}. */
public record DataComponentType<T>(String name, Codec<T> codec) {}
