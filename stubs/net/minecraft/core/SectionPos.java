// Plain stand-in for the host's SectionPos.
package net.minecraft.core;

public final class SectionPos {
	private SectionPos() {}

	public static int blockToSectionCoord(int block) { return block >> 4; }
}
