// Plain stand-in for the host's EntityRenderState.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** What a renderer took from an entity for one frame. */
public class EntityRenderState {
	/** Ticks lived plus the partial tick. */
	public float ageInTicks;
	public float boundingBoxHeight;
	public int lightCoords;
	public @Nullable Component nameTag;
}
