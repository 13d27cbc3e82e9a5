// Plain stand-in for the host's SavedDataType.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** A kind of saved data: its file id, an empty store, and its codec. {@code dataFixType} is unused. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec,
												 @Nullable Object dataFixType) {}
