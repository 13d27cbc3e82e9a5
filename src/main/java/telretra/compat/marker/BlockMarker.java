package telretra.compat.marker;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/**
 * A block shown by a display entity standing at a cell's centre ({@code x}, {@code y}, {@code z}),
 * drawn at {@code translation} from the cell's corner and scaled by {@code scale}.
 */
public record BlockMarker(BlockState state, double x, double y, double z, Vec3f translation, Vec3f scale,
    boolean glowing, List<String> tags) {
  /** The translation from the display's position at the cell's centre. */
  public Vec3f fromCentre() {
    // The display stands at the cell's centre, so half a block comes off each axis: a translation
    // of (0, 0, 0) from the corner is (-0.5, -0.5, -0.5) from the centre.
    return new Vec3f(translation.x() - 0.5F, translation.y() - 0.5F, translation.z() - 0.5F);
  }
}
