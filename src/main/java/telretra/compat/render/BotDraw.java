package telretra.compat.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;

import telretra.common.TelretraMod;

/**
 * Submits the bot model for one frame, turned to the bot's facing and standing on the ground.
 */
public final class BotDraw {

    /** The bot's skin, faces included. */
    public static final Identifier TEXTURE = TelretraMod.id("textures/entity/bot.png");

    private BotDraw() {
    }

    /**
     * Queues {@code model} posed from {@code state}, at the state's light and without overlay.
     * {@code yaw} is the entity's yaw at the frame's partial tick.
     */
    public static <S extends EntityRenderState> void submit(EntityModel<S> model, S state, float yaw, PoseStack pose,
                                                            SubmitNodeCollector collector) {
        // The turn, flip and lift apply only inside this push; popPose undoes them before the
        // caller draws anything else.
        pose.pushPose();
        // A model faces north unturned; an entity at yaw 0 faces south.
        pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180 - yaw)));
        // Models are built y-down with their feet 24 pixels below the origin: flip them upright and
        // lower them onto the ground.
        pose.scale(-1, -1, 1);
        // In the flipped frame this lifts the model by 1.501 blocks: 24 pixels is 1.5, and the
        // extra 0.001 keeps the feet just above the ground.
        pose.translate(0, -1.501, 0);
        collector.submitModel(model, state, pose, TEXTURE, state.lightCoords, OverlayTexture.NO_OVERLAY);
        // Must pair with pushPose, or the caller's later draws would inherit the turn and flip.
        pose.popPose();
    }
}
