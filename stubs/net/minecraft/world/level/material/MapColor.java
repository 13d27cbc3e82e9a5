// Plain stand-in for the host's MapColor.
package net.minecraft.world.level.material;

/**
 * Unlike the game's, it keeps no id.
 */
public record MapColor(int col) {
	public static final MapColor NONE = new MapColor(0);
	public static final MapColor METAL = new MapColor(0xA7A7A7);
	public static final MapColor WOOD = new MapColor(0x8F7748);
	public static final MapColor DIAMOND = new MapColor(0x5CDBD5);
	public static final MapColor COLOR_GREEN = new MapColor(0x667F33);
	public static final MapColor COLOR_ORANGE = new MapColor(0xD87F33);
	public static final MapColor COLOR_BLACK = new MapColor(0x191919);
}
