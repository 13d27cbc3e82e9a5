package telretra.common.automaton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import telretra.common.terminal.TerminalBlockEntity;

/**
 * Where a builder is permitted to place or break anything: inside the cube around any construction
 * beacon claimed by its owner.
 */
public final class ConstructionZone {
  /** Beacon radius, so a zone is a (2 * radius + 1)-cubed box. */
  public static final int RADIUS = 16;

  private ConstructionZone() {
  }

  /**
   * True when any beacon's cube contains the position.
   */
  static boolean contains(Collection<BlockPos> beacons, BlockPos target) {
    for (BlockPos beacon : beacons) {
      // The check is per axis (Chebyshev distance), so a cube rather than a sphere; with radius
      // 16, a beacon at x=0 covers x from -16 to 16.
      if (Math.abs(beacon.getX() - target.getX()) <= RADIUS
          && Math.abs(beacon.getY() - target.getY()) <= RADIUS
          && Math.abs(beacon.getZ() - target.getZ()) <= RADIUS) {
        return true;
      }
    }
    return false;
  }

  /**
   * The live permission hook: whether {@code owner}'s beacons, in the dimension being edited, permit
   * touching {@code target}.
   */
  public static boolean inZone(ServerLevel level, UUID owner, BlockPos target) {
    // Only beacons claimed by this owner count; unclaimed beacons and other players' beacons grant
    // nothing.
    List<BlockPos> beacons = new ArrayList<>();
    for (ConstructionBeaconBlockEntity beacon
        : TerminalBlockEntity.around(level, target, ConstructionBeaconBlockEntity.class)) {
      if (beacon.owner().map(owner::equals).orElse(false)) {
        beacons.add(beacon.getBlockPos());
      }
    }
    // With no matching beacons the list is empty and the result is false.
    return contains(beacons, target);
  }
}
