// Plain stand-in for the host's numeric NBT tags (byte, int, long, float, double in one).
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {
	public Tag copy() { return this; }
}
