/*
 * A horizontally facing block whose empty-hand use, on the server, passes the player to a static
 * opener that setOpener installs. Until one is installed, the default opener only logs a warning.
 * The facing is set at placement to point back toward the placing player.
 */
package telretra.common.progression;

import java.util.function.Consumer;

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
 * The skill tree: a click on the server hands the player to an installed opener.
 */
public final class SkillTreeBlock extends TelretraBlock {

    private static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Static, so setOpener replaces it for every skill tree block at once.
     */
    private static Consumer<ServerPlayer> opener =
            player -> TelretraMod.LOGGER.warn("No skill tree opener installed; the block does nothing");

    public SkillTreeBlock(BlockBehaviour.Properties properties) {
        super(properties, SkillTreeBlock::new);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The player's horizontal look direction is reversed, so the block's front faces them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** Install the server-side opener. */
    public static void setOpener(Consumer<ServerPlayer> newOpener) {
        opener = newOpener;
    }

    @Override
    public InteractionResult useEmpty(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server calls the opener and returns CONSUME; on the client the use returns
        // SUCCESS without opening anything.
        if (player instanceof ServerPlayer serverPlayer) {
            opener.accept(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }
}
