/*
 * Defines a horizontally facing block whose use on the server passes the using player and the
 * block's position to one static opener, while the client side only reports success. Placement
 * turns it toward the placer, and the opener logs a warning until setOpener replaces it for every
 * board at once.
 */
package telretra.common.progression;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import telretra.common.TelretraMod;
import telretra.compat.base.TelretraBlock;

/**
 * The mission board: the in-world entry to projects. A click on the server hands the player and
 * the board's position to an installed opener.
 */
public final class MissionBoardBlock extends TelretraBlock {

    private static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /**
     * The default uses the position only to name it in the log; a replacement receives both the
     * server player and the board position.
     */
    private static BiConsumer<ServerPlayer, BlockPos> opener =
            (player, pos) -> TelretraMod.LOGGER.warn("No board opener installed; the board at {} does nothing", pos);

    public MissionBoardBlock(BlockBehaviour.Properties properties) {
        super(properties, MissionBoardBlock::new);
        // South is a fallback for states not made through placement.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A player looking east places a board facing west, so its front faces them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** Install the server-side opener. */
    public static void setOpener(BiConsumer<ServerPlayer, BlockPos> newOpener) {
        // Replaces the opener for all boards, including boards already placed, from their next use
        // on.
        opener = newOpener;
    }

    @Override
    public InteractionResult useEmpty(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only a ServerPlayer reaches the opener; a client-side player falls through to SUCCESS
        // without calling it.
        if (player instanceof ServerPlayer serverPlayer) {
            opener.accept(serverPlayer, pos);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }
}
