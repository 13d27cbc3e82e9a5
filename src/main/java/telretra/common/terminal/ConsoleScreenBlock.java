/*
 * Gives the console screen a horizontal facing that points back at whoever placed it and keeps
 * that facing correct when structures are rotated or mirrored. Each placed block gets a
 * ConsoleScreenBlockEntity that stores the miner link. On the server, placing the block links it
 * to the nearest miner at once, and using it with an empty hand relinks it and tells the player
 * whether a miner was found.
 */
package telretra.common.terminal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

import telretra.compat.base.TelretraEntityBlock;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;

/**
 * The console screen: an entity block facing its placer that links to the nearest miner and shows
 * the lines pushed to it.
 */
public final class ConsoleScreenBlock extends TelretraEntityBlock {
  /** Status key when a right-click linked the nearest miner. */
  public static final String LINKED_KEY = "ui.telretra.screen.linked";
  /** Status key when a right-click found no miner to link. */
  public static final String NO_MINER_KEY = "ui.telretra.screen.no_miner";

  public ConsoleScreenBlock(BlockBehaviour.Properties properties) {
    super(properties, ConsoleScreenBlock::new);
    // Placement always replaces this facing through getStateForPlacement, so south only applies to
    // states built without a placement context.
    registerDefaultState(stateDefinition.any().setValue(TerminalBlock.FACING, Direction.SOUTH));
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    // The facing property is TerminalBlock's own, so screens and terminals share the same property
    // values.
    builder.add(new Property[]{TerminalBlock.FACING});
  }

  @Override
  public BlockState getStateForPlacement(BlockPlaceContext context) {
    // Facing is the opposite of where the placer looks; a player looking north places a screen
    // facing south, toward them.
    return defaultBlockState().setValue(TerminalBlock.FACING, context.getHorizontalDirection().getOpposite());
  }

  @Override
  public BlockState rotated(BlockState state, Rotation rotation) {
    return state.setValue(TerminalBlock.FACING, rotation.rotate(state.getValue(TerminalBlock.FACING)));
  }

  @Override
  public BlockState mirrored(BlockState state, Mirror mirror) {
    // The mirror becomes a rotation relative to the current facing, so LEFT_RIGHT turns a
    // north-facing screen 180 degrees to face south, while an east-facing one stays put.
    return state.rotate(mirror.getRotation(state.getValue(TerminalBlock.FACING)));
  }

  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new ConsoleScreenBlockEntity(pos, state);
  }

  @Override
  public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    super.setPlacedBy(level, pos, state, placer, stack);
    // A fresh screen links to the nearest miner immediately; a right-click relinks it later.
    if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof ConsoleScreenBlockEntity screen) {
      // The result is ignored here; with no miner nearby a fresh screen simply stays unlinked.
      screen.linkNearest(server);
    }
  }

  @Override
  public InteractionResult useEmpty(
      BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
    // Linking happens only on the server; the client just reports success.
    if (player instanceof ServerPlayer serverPlayer && level instanceof ServerLevel server) {
      if (level.getBlockEntity(pos) instanceof ConsoleScreenBlockEntity screen) {
        // A failed search links nothing, so a screen that was already linked keeps its previous
        // miner.
        boolean linked = screen.linkNearest(server);
        Compat.tell(serverPlayer, Texts.translatable(linked ? LINKED_KEY : NO_MINER_KEY));
      }
      // The server consumes the click even when the block entity is missing, so no further use
      // handling runs.
      return InteractionResult.CONSUME;
    }
    return InteractionResult.SUCCESS;
  }
}
