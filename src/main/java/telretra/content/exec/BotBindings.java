package telretra.content.exec;

import telretra.content.world.BlockState;
import telretra.content.world.Crops;
import telretra.content.world.ItemStack;

/**
 * The host side of the bot API. So far only the dig rule that the scripted
 * {@link telretra.content.sim.FakeExecutionUnit} shares with it.
 */
public final class BotBindings {

    /**
     * What digging the block yields: nothing from air, a crop's seed (its harvest once ripe),
     * otherwise one item of the block's id.
     */
    public static ItemStack dropOf(BlockState state) {
        if (state.isAir()) {
            return ItemStack.EMPTY;
        }
        if (state.id().equals(Crops.PLANTED.id())) {
            return Crops.ripe(state) ? Crops.HARVEST : Crops.SEED;
        }
        return new ItemStack(state.id(), 1);
    }
}
