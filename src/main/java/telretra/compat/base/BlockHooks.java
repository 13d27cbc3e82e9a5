package telretra.compat.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The behaviour half of {@link TelretraBlock}. PASS, or the state unchanged, keeps the game's default.
 */
public interface BlockHooks {
    /** Use with an item in hand. */
    default InteractionResult useWith(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                      Player player, InteractionHand hand, BlockHitResult hit) {
        // PASS leaves the use to the game's default handling.
        return InteractionResult.PASS;
    }

    /** Use with an empty hand, or with an item the block had no use for. */
    default InteractionResult useEmpty(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // PASS here too keeps the game's default.
        return InteractionResult.PASS;
    }

    /**
     * Returning the state unchanged keeps the game's default rotation.
     */
    default BlockState rotated(BlockState state, Rotation rotation) {
        return state;
    }

    /**
     * Returning the state unchanged keeps the game's default mirroring.
     */
    default BlockState mirrored(BlockState state, Mirror mirror) {
        return state;
    }
}
