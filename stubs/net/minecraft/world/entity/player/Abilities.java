// Plain stand-in for the host's Abilities.
package net.minecraft.world.entity.player;

public final class Abilities {
	/** Creative mode: placing and using keep the held stack. */
	public boolean instabuild;
}
