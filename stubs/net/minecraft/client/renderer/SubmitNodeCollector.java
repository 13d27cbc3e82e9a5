// Plain stand-in for the host's SubmitNodeCollector.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Queues what a renderer draws this frame; the host draws the queue later. */
public interface SubmitNodeCollector {
	/** A floating label at {@code attachment} from the pose, raised by {@code offsetY}. */
	void submitNameTag(PoseStack pose, Vec3 attachment, int offsetY, Component text, boolean seeThrough,
					   int lightCoords, CameraRenderState camera);

	/** A model posed from {@code state} with its texture. */
	<S> void submitModel(EntityModel<S> model, S state, PoseStack pose, Identifier texture, int lightCoords, int overlayCoords);
}
