/*
 * An entity block that faces its placer and holds a TerminalBlockEntity at each position. An
 * empty-hand use on the server hands the player and that entity to a static opener set by
 * setOpener, while a held ProgramDisk skips that use. Rotation and mirroring turn the facing, so
 * the block keeps its orientation relative to its surroundings when transformed. Without an
 * installed opener, a use only logs a warning with the block position.
 */
package telretra.common.terminal;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import telretra.common.TelretraMod;
import telretra.compat.base.TelretraEntityBlock;

/**
 * The terminal: an entity block facing its placer, whose project a click opens in the editor
 * through an installed opener.
 */
public final class TerminalBlock extends TelretraEntityBlock {
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Static, so setOpener replaces it for every terminal at once.
     */
    private static BiConsumer<ServerPlayer, TerminalBlockEntity> opener = (player, terminal) ->
        TelretraMod.LOGGER.warn("No editor opener installed; the terminal at {} does nothing", terminal.getBlockPos());

    public TerminalBlock(BlockBehaviour.Properties properties) {
        super(properties, TerminalBlock::new);
        // South is only the default; placement sets the real facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    /** Install the server-side opener. */
    public static void setOpener(BiConsumer<ServerPlayer, TerminalBlockEntity> newOpener) {
        opener = newOpener;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing is the reverse of the player's look: a player looking north places a terminal
        // facing south, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockState rotated(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirrored(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation the mirror gives for the current facing, which then
        // goes through rotated.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TerminalBlockEntity(pos, state);
    }

    @Override
    public InteractionResult useWith(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // A held program disk goes on to the item, which loads onto or saves from this terminal:
        // FAIL consumes nothing and, unlike PASS, skips the empty-hand use that opens the editor.
        return stack.getItem() instanceof ProgramDisk ? InteractionResult.FAIL : InteractionResult.PASS;
    }

    @Override
    public InteractionResult useEmpty(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            // The opener runs only when a terminal entity is at pos, but the server returns
            // CONSUME either way.
            if (level.getBlockEntity(pos) instanceof TerminalBlockEntity terminal) {
                opener.accept(serverPlayer, terminal);
            }
            return InteractionResult.CONSUME;
        }
        // The client only reports SUCCESS; the editor is opened from the server side.
        return InteractionResult.SUCCESS;
    }
}
