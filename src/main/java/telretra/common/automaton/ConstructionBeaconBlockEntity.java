/*
 * Holds the persistent state of a construction beacon block: one optional owner UUID, saved and
 * loaded under a single key and exposed read-only as an Optional. setOwner is package-private and
 * marks the block entity changed so the new owner gets saved.
 */
package telretra.common.automaton;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.persistence.TelretraCodecs;
import telretra.compat.base.TelretraBlockEntity;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/**
 * A construction beacon: remembers the owner whose builders may work around it.
 */
public final class ConstructionBeaconBlockEntity extends TelretraBlockEntity {
  public static final String OWNER_KEY = "telretra_owner";

  /**
   * Null means unclaimed; loadData resets it to null when the key is absent.
   */
  private @Nullable UUID owner;

  public ConstructionBeaconBlockEntity(BlockPos pos, BlockState state) {
    super(TelretraContent.CONSTRUCTION_BEACON_BLOCK_ENTITY, pos, state);
  }

  /**
   * The owner's id, or empty while the beacon is unclaimed.
   */
  public java.util.Optional<UUID> owner() {
    return Optional.ofNullable(owner);
  }

  void setOwner(UUID owner) {
    this.owner = owner;
    setChanged();
  }

  @Override
  public void loadData(DataIn in) {
    owner = in.get(OWNER_KEY, TelretraCodecs.UUID_INTS).orElse(null);
  }

  @Override
  public void saveData(DataOut out) {
    // Written with the same UUID_INTS codec that loadData reads, so the two must change together.
    out.putNullable(OWNER_KEY, TelretraCodecs.UUID_INTS, owner);
  }
}
