package telretra.compat.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a console's text lines as floating labels, placed by the {@link ConsoleLayout} offsets.
 */
public final class ConsoleLines {

    private ConsoleLines() {
    }

    /**
     * Submits {@code lines} as name tags, one per line, with heights decided by
     * {@link ConsoleLayout}. The labels are lit with {@code lightCoords}.
     */
    public static void submit(List<String> lines, int lightCoords, PoseStack pose,
                              SubmitNodeCollector collector, CameraRenderState camera) {
        // Count is passed along with each index so the layout can place every line relative to the
        // total. An empty list submits nothing.
        int count = lines.size();
        for (int i = 0; i < count; i++) {
            // Each label sits at the block's horizontal centre (0.5, 0.5); only the height varies
            // per line.
            collector.submitNameTag(pose, new Vec3(0.5, ConsoleLayout.height(i, count), 0.5), 0,
                    Component.literal(lines.get(i)), false, lightCoords, camera);
        }
    }
}
