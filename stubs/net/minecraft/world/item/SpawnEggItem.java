// Plain stand-in for the host's SpawnEggItem.
package net.minecraft.world.item;

/** Spawns its entity where it is used; the stand-in takes no use of it. */
public class SpawnEggItem extends Item {
	public SpawnEggItem(Properties properties) { super(properties); }
}
