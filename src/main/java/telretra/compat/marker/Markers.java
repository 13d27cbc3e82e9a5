package telretra.compat.marker;

import com.mojang.math.Transformation;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Spawns and finds the block display entities that stand for {@link BlockMarker}s.
 */
public final class Markers {
  private Markers() {
  }

  /** Nothing to register: the marker type is vanilla. */
  public static void register() {
  }

  /**
   * Spawns a block display for the marker, setting its block state and
   * transformation through the entity's own save data. Empty if the entity
   * could not be created.
   */
  public static Optional<Entity> spawn(ServerLevel level, BlockMarker marker) {
    Display.BlockDisplay entity = EntityTypes.BLOCK_DISPLAY.create(level, EntitySpawnReason.MOB_SUMMONED);
    if (entity == null) return Optional.empty();
    Vec3f offset = marker.fromCentre();
    Vec3f scale = marker.scale();
    TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
    // Writing the fresh entity out first gives a full save record, so loading it back keeps every
    // field except the two overwritten below.
    entity.saveWithoutId(out);
    out.store("block_state", BlockState.CODEC, marker.state());
    out.store("transformation", Transformation.EXTENDED_CODEC,
        new Transformation(new Vector3f(offset.x(), offset.y(), offset.z()), new Quaternionf(),
            new Vector3f(scale.x(), scale.y(), scale.z()), new Quaternionf()));
    // Block state and transformation have no direct setters used here, so they go in through the
    // entity's own load.
    entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), out.buildResult()));
    // Position is set after loading, since loading the saved record would otherwise reset it.
    entity.setPos(marker.x(), marker.y(), marker.z());
    entity.setGlowingTag(marker.glowing());
    marker.tags().forEach(entity::addTag);
    level.addFreshEntity(entity);
    return Optional.of(entity);
  }

  /** The block displays carrying {@code tag} inside {@code box}. */
  public static List<Entity> tagged(ServerLevel level, AABB box, String tag) {
    // Copied so the caller gets a fixed list independent of the level's entity lookup.
    return List.copyOf(level.getEntities(
        EntityTypeTest.forClass(Display.BlockDisplay.class), box, e -> e.entityTags().contains(tag)));
  }
}
