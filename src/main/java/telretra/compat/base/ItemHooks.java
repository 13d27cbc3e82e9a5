package telretra.compat.base;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The behaviour half of {@link TelretraItem}.
 */
public interface ItemHooks {
    /** Use in hand, not on a block; PASS keeps the game's default. */
    default InteractionResult useInHand(Level level, Player player, InteractionHand hand) {
        // PASS lets the game handle the use as it would for a plain item.
        return InteractionResult.PASS;
    }

    /** Lines added after the game's tooltip lines. */
    default void tooltip(ItemStack stack, Consumer<Component> lines) {
    }
}
