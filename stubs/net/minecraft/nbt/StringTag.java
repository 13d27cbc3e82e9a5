// Plain stand-in for the host's StringTag.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
	public Tag copy() { return this; }
}
