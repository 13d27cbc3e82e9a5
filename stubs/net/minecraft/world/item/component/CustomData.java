// Plain stand-in for the host's CustomData.
package net.minecraft.world.item.component;

import com.mojang.serialization.*;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

/** A stack's free-form saved tag; held as a copy so the stack's value never changes under it. */
public final class CustomData {
	public static final CustomData EMPTY = new CustomData(new CompoundTag());
	public static final Codec<CustomData> CODEC = Codec.PASSTHROUGH.comapFlatMap(
		d -> d.convert(NbtOps.INSTANCE).value() instanceof CompoundTag tag ? DataResult.success(of(tag))
			: DataResult.error(() -> "Custom data is not a compound"),
		data -> new Dynamic<>(NbtOps.INSTANCE, data.tag.copy()));

	private final CompoundTag tag;

	private CustomData(CompoundTag tag) { this.tag = tag; }

	public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

	public CompoundTag copyTag() { return tag.copy(); }

	public boolean equals(Object o) { return o instanceof CustomData other && tag.equals(other.tag); }

	public int hashCode() { return tag.hashCode(); }
}
