package telretra.compat.base;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Telretra's item base. Subclass this, implementing {@link ItemHooks} for the behaviour.
 * This class merges interaction results, letting a non-PASS use short-circuit the default, and bridges tooltips.
 */
public abstract class TelretraItem extends Item implements ItemHooks {
    protected TelretraItem(Properties properties) {
        super(properties);
    }

    @Override
    public final InteractionResult use(Level level, Player player, InteractionHand hand) {
        // A non-PASS result from the hook short-circuits the default use.
        InteractionResult result = useInHand(level, player, hand);
        return result.equals(InteractionResult.PASS) ? super.use(level, player, hand) : result;
    }

    @Override
    public final void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                      Consumer<Component> lines, TooltipFlag flag) {
        // Vanilla lines come first, then the hook's lines after them.
        super.appendHoverText(stack, context, display, lines, flag);
        tooltip(stack, lines);
    }
}
