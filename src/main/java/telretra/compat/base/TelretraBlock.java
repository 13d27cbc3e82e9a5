/*
 * Bridges Minecraft's block callbacks to the BlockHooks methods. The constructor builds the
 * block's codec from a factory. The use callbacks ask the hook first and fall back to Block's
 * handling only when it answers PASS. Rotate and mirror hand off to rotated and mirrored.
 */
package telretra.compat.base;

import com.mojang.serialization.MapCodec;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Telretra's block base. Subclass this to get its codec generated, implementing {@link BlockHooks} for the behaviour.
 * Interaction-result merging is already done here: a hook returning PASS falls back to the default.
 */
public abstract class TelretraBlock extends Block implements BlockHooks {
    private final MapCodec<? extends Block> codec;

    /** Supply a factory back to your block, typically {@code YourBlock::new}. */
    protected <B extends TelretraBlock> TelretraBlock(Properties properties, Function<Properties, B> factory) {
        super(properties);
        // simpleCodec needs a factory from Properties to the block, so the subclass passes its own
        // constructor; the result is kept and returned by codec().
        this.codec = simpleCodec(factory);
    }

    protected final MapCodec<? extends Block> codec() {
        return codec;
    }

    @Override
    protected final InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                Player player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = useWith(stack, state, level, pos, player, hand, hit);
        // Any result other than PASS, success or failure alike, is returned unchanged and the
        // default handling is skipped.
        return result.equals(InteractionResult.PASS) ? super.useItemOn(stack, state, level, pos, player, hand, hit) : result;
    }

    @Override
    protected final InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                     Player player, BlockHitResult hit) {
        InteractionResult result = useEmpty(state, level, pos, player, hit);
        return result.equals(InteractionResult.PASS) ? super.useWithoutItem(state, level, pos, player, hit) : result;
    }

    protected final BlockState rotate(BlockState state, Rotation rotation) {
        // rotate and mirror are final, so subclasses change this behaviour only through rotated
        // and mirrored.
        return rotated(state, rotation);
    }

    protected final BlockState mirror(BlockState state, Mirror mirror) {
        return mirrored(state, mirror);
    }
}
