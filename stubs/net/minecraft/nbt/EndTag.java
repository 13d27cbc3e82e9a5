// Plain stand-in for the host's EndTag.
package net.minecraft.nbt;

/** The tag that holds nothing. */
public enum EndTag implements Tag {
	INSTANCE;

	public Tag copy() { return this; }
}
