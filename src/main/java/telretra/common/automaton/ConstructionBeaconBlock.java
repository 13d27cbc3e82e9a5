/*
 * Defines the construction beacon block, which creates a ConstructionBeaconBlockEntity at its
 * position and, when a server-side player places it, stores that player's UUID as the entity's
 * owner.
 */
package telretra.common.automaton;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

import telretra.compat.base.TelretraEntityBlock;

/**
 * The construction beacon: placed by a player, it is theirs, and their builders may work in the
 * {@link ConstructionZone} around it.
 */
public final class ConstructionBeaconBlock extends TelretraEntityBlock {
  public ConstructionBeaconBlock(BlockBehaviour.Properties properties) {
    super(properties, ConstructionBeaconBlock::new);
  }

  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new ConstructionBeaconBlockEntity(pos, state);
  }

  @Override
  public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    // The base behaviour runs first; the owner is set afterwards.
    super.setPlacedBy(level, pos, state, placer, stack);
    // Placement by a non-player, by a player on the client side or with no placer leaves the
    // beacon unowned; the block entity check also skips a position holding any other kind of
    // entity.
    if (placer instanceof ServerPlayer player && level.getBlockEntity(pos) instanceof ConstructionBeaconBlockEntity beacon) {
      beacon.setOwner(player.getUUID());
    }
  }
}
