package telretra.common.workshop;

import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import telretra.common.automaton.LevelAutomata;
import telretra.common.playtest.FirstRun;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.ProgressStore;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.progression.PlayerProgress;

/**
 * First-join handling: a player without saved {@link PlayerProgress} gets an
 * empty progress record and a tip pointing at the Hub key.
 */
public final class FirstJoin {
    /** The tip shown on a first join. */
    public static final String TIP_KEY = "ui.telretra.hub.tip";

    public static final String HUB_KEY = "ui.telretra.hub.key.open";

    private FirstJoin() {
    }

    /**
     * Logs a {@code joined} first-run event and welcomes the player, when the
     * first-run rules apply to this join.
     */
    public static void onJoin(ServerPlayer player, MinecraftServer server) {
        // Every join is checked, but only joins that FirstRun accepts are logged and welcomed.
        if (!FirstRun.applies(server, player)) {
            return;
        }

        long tick = LevelAutomata.tickOf(Levels.of(player));
        PlaytestLog.global().firstRun(tick, player.getUUID(), null, "joined", Map.<String, Object>of());

        welcome(player, tick);
    }

    /**
     * Creates empty progress for a player who has none, logs it and sends the
     * tip. A player with existing progress is left alone.
     *
     * @return whether this call created the progress
     */
    public static boolean welcome(ServerPlayer player, long tick) {
        ProgressStore store = ProgressStore.global();
        // Because of this check, the call is idempotent: a second call for the same player changes
        // nothing and sends nothing.
        if (store.has(player)) {
            return false;
        }
        store.set(player, PlayerProgress.empty());

        PlaytestLog.global().firstRun(tick, player.getUUID(), null, "profile", Map.of("level", "novice"));

        // The tip embeds the player's own key binding for HUB_KEY, shown by the client, not a
        // fixed key name.
        Compat.tell(player, Texts.translatable(TIP_KEY, Texts.keybind(HUB_KEY)));
        return true;
    }
}
