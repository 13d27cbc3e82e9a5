// Plain stand-in for the host's BlockEntityRenderer.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Draws block entities of one kind, through a render state filled each frame. */
public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
	S createRenderState();

	/** Takes the position; the stand-in lights everything fully. */
	default void extractRenderState(T entity, S state, float partialTick, Vec3 cameraPos,
									ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
		state.blockPos = entity.getBlockPos();
		state.lightCoords = 0xF000F0;
	}

	void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera);
}
