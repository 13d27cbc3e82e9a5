// Plain stand-in for the host's NBT Tag.
package net.minecraft.nbt;

/** One value of the game's saved-data tree. */
public interface Tag {
	Tag copy();
}
