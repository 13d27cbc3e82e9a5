package telretra.editor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;

import telretra.common.automaton.MinerEntity;
import telretra.compat.render.BotDraw;

/**
 * Draws the {@link MinerEntity} with the {@link BotModel}, yawed to the entity's facing, with a
 * {@link BotWatch}-driven look. The nametag is the entity's {@link MinerEntity#bubble() chat bubble}.
 */
public final class MinerRenderer extends EntityRenderer<MinerEntity, MinerRenderer.State> {

    private final BotModel model;
    /**
     * One watch serves every miner this renderer draws; it writes each miner's look into that
     * miner's own state.
     */
    private final BotWatch watch = new BotWatch();

    /** Mutable per-frame snapshot. {@code yaw} is the entity's facing at partialTick. */
    public static final class State extends EntityRenderState {
        public float yaw;
        public final BotLook look = new BotLook();
    }

    public MinerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new BotModel(ctx.bakeLayer(BotModel.LAYER));
        // Shadow radius in blocks under the bot.
        this.shadowRadius = 0.35f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(MinerEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Yaw is interpolated at partialTick so turning stays smooth between ticks.
        state.yaw = entity.getYRot(partialTick);
        // Fills the state's existing look object instead of allocating a new one each frame.
        watch.look(entity, state.ageInTicks, state.look);
    }

    @Override
    protected boolean shouldShowName(MinerEntity e, double distanceToCameraSq) {
        // The name tag only shows while there is a chat bubble
        return e.bubble().isPresent();
    }

    @Override
    protected Component getNameTag(MinerEntity e) {
        // Falls back to an empty tag when there is no bubble; shouldShowName already hides the tag
        // in that case.
        return Component.literal(e.bubble().orElse(""));
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector queue, CameraRenderState camera) {
        BotDraw.submit(model, state, state.yaw, pose, queue);
        // Called after the bot so the name tag is queued on top of the model.
        super.submit(state, pose, queue, camera); // queues the name tag through the vanilla renderer
    }
}
