/*
 * Renders a console screen block entity's text in the world in two phases. Extraction copies the
 * entity's current lines into a per-frame state. Submission reads only that state and passes the
 * lines and the state's light coordinates to ConsoleLines, which queues the drawing.
 */
package telretra.editor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import telretra.common.terminal.ConsoleScreenBlockEntity;
import telretra.compat.render.ConsoleLines;

/**
 * Draws a {@link ConsoleScreenBlockEntity}'s text lines in the world. Re-reads the entity's current
 * lines each frame.
 */
public final class ConsoleScreenRenderer implements BlockEntityRenderer<ConsoleScreenBlockEntity, ConsoleScreenRenderer.State> {

    /** Per-frame line snapshot handed to the render thread. */
    public static final class State extends BlockEntityRenderState {
        /**
         * Starts as an empty immutable list, so the field is never null, even before the first
         * extraction.
         */
        public List<String> lines = List.of();
    }

    public ConsoleScreenRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ConsoleScreenBlockEntity entity, State state, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        // Runs first so the base state fields are filled, including the lightCoords that submit
        // passes on.
        BlockEntityRenderer.super.extractRenderState(entity, state, partialTick, cameraPos, crumbling);
        // Read again every frame, so a change to the entity's lines appears on the next frame
        // without any invalidation.
        state.lines = entity.lines();
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector queue, CameraRenderState camera) {
        ConsoleLines.submit(state.lines, state.lightCoords, pose, queue, camera);
    }
}
