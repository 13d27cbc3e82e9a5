// Plain stand-in for the loader's IPayloadContext.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
	/** The sending player on the server; the receiving player on the client. */
	Player player();
}
