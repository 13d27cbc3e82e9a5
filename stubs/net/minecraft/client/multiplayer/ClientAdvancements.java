// Plain stand-in for the host's ClientAdvancements.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** The advancements the server sent; the stand-in server sends none. */
public class ClientAdvancements {
	public @Nullable AdvancementHolder get(Identifier id) { return null; }

	public void setSelectedTab(@Nullable AdvancementHolder tab, boolean tellServer) {}
}
