// Plain stand-in for the host's EntityRenderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Draws entities of one kind: each frame it fills a render state from the entity, then submits
 * from that state alone. The stand-in lights everything fully.
 */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
	protected float shadowRadius;

	protected EntityRenderer(EntityRendererProvider.Context context) {}

	public abstract S createRenderState();

	public void extractRenderState(T entity, S state, float partialTick) {
		state.ageInTicks = entity.tickCount + partialTick;
		state.boundingBoxHeight = entity.getBbHeight();
		state.lightCoords = 0xF000F0;
		state.nameTag = shouldShowName(entity, 0) ? getNameTag(entity) : null;
	}

	/**
	 * Always false here, so no name tag shows; Minecraft checks the entity's custom name.
	 */
	protected boolean shouldShowName(T entity, double distanceToCameraSq) { return false; }

	protected Component getNameTag(T entity) { return entity.getDisplayName(); }

	/** Queues the name tag above the entity, if it shows one. */
	public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		if (state.nameTag != null) {
			collector.submitNameTag(pose, new Vec3(0, state.boundingBoxHeight + 0.5, 0), 0, state.nameTag, false,
				state.lightCoords, camera);
		}
	}
}
