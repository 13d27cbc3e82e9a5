package telretra.common.workshop;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.automaton.LevelAutomata;
import telretra.common.playtest.PlaytestLog;
import telretra.compat.base.TelretraBlock;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.content.world.BlockPos;

/**
 * The Workshop Beacon: placing it builds the Workshop around it. Placement by
 * a player in instabuild mode is stock placement.
 */
public final class WorkshopBeaconBlock extends TelretraBlock {
    public WorkshopBeaconBlock(BlockBehaviour.Properties properties) {
        super(properties, WorkshopBeaconBlock::new);
    }

    /**
     * Refuses a non-stock placement where the Workshop does not fit or cannot
     * be built, telling the player why.
     */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        if (context.getLevel() instanceof ServerLevel level && !stock(context.getPlayer())) {
            // The client already predicted the beacon, so a refusal is
            // followed by a resync of the player's menu.
            MinecraftServer server = level.getServer();
            Component refusal;
            try {
                BlockPos size = Workshop.size(server);
                // A failed fit returns null, which refuses the placement. Only an
                // IllegalStateException from missing content reaches the catch.
                if (Workshop.fits(level, Workshop.originAround(server, context.getClickedPos()))) {
                    return state;
                }
                refusal = Texts.translatable(
                    Workshop.BLOCKED_KEY,
                    size.x(),
                    size.y() - 1,
                    size.z()
                );
            } catch (IllegalStateException e) {
                // No workshop content to build from.
                TelretraMod.LOGGER.warn("A Workshop Beacon was refused: {}", e.getMessage());
                refusal = Texts.translatable(Workshop.MISSING_KEY);
            }
            if (context.getPlayer() instanceof ServerPlayer player) {
                Compat.tell(player, refusal);
                // A full menu resync, so the item the client predicted as used is shown back in
                // the player's inventory.
                player.containerMenu.sendAllDataToRemote();
            }
            return null;
        }
        return state;
    }

    @Override
    public void setPlacedBy(
        Level level,
        net.minecraft.core.BlockPos pos,
        BlockState state,
        @Nullable LivingEntity placer,
        ItemStack stack
    ) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!(level instanceof ServerLevel server)) {
            return;
        }

        try {
            // stock(placer) must agree with the fit check at placement: a non-stock build was
            // checked there, while a stock build was never checked.
            Workshop.place(server, Workshop.originAround(server.getServer(), pos), stock(placer));
        } catch (IllegalStateException e) {
            // Building failed: log it, tell the placer and stop here.
            TelretraMod.LOGGER.warn("The Workshop Beacon at {} could not build: {}", pos, e.getMessage());
            if (placer instanceof ServerPlayer player) {
                Compat.tell(player, Texts.translatable(Workshop.MISSING_KEY));
            }
            return;
        }
        // The stat is read after placement, so a value of 0 means this placement has not counted
        // the item yet.
        if (placer instanceof ServerPlayer player && player.getStats().getValue(Stats.ITEM_USED.get(asItem())) == 0) {
            Compat.tell(player, Texts.translatable(Workshop.WELCOME_KEY));
            // Only the player's first use of the beacon item logs a first-run event.
            PlaytestLog.global().firstRun(
                LevelAutomata.tickOf(server),
                player.getUUID(),
                null,
                "workshop",
                Map.<String, Object>of()
            );
        }
    }

    /** Whether {@code placer} is a player in instabuild mode. */
    private static boolean stock(@Nullable Entity placer) {
        return placer instanceof Player player && player.getAbilities().instabuild;
    }
}
