/*
 * Defines a horizontally facing block whose use runs one static opener on the logical client and
 * only reports the interaction on the server. Placement turns it toward the placing player, and
 * the opener logs a warning until setClientOpener replaces it for every instance at once.
 */
package telretra.common.progression;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
 * The Codex stand: the guide book in-world. Using it opens the Codex screen on the client,
 * through an installed client-side opener. On the server nothing happens.
 */
public final class CodexBlock extends TelretraBlock {

    private static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Static, so one opener serves all Codex blocks; until it is replaced, each client-side use
     * logs this warning.
     */
    private static Runnable opener = () -> TelretraMod.LOGGER.warn("No Codex opener installed; the block does nothing");

    public CodexBlock(BlockBehaviour.Properties properties) {
        super(properties, CodexBlock::new);
        // West is only the fallback, since placement sets the facing itself.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.WEST));
    }

    /** Install the client-side opener. */
    public static void setClientOpener(Runnable newOpener) {
        opener = newOpener;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing is the reverse of where the player looks: a player looking north places a
        // stand facing south, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public InteractionResult useEmpty(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            // The opener runs only on the client; the server branch returns CONSUME without
            // calling it.
            opener.run();
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.CONSUME;
    }
}
