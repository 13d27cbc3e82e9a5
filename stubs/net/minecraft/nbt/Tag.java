// Plain stand-in for the host's NBT Tag.
package net.minecraft.nbt;

public interface Tag {
	Tag copy();
}
