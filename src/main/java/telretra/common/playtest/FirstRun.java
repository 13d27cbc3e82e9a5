package telretra.common.playtest;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import telretra.compat.world.Compat;

/**
 * The "does the first-run step apply to this player on this server" decision.
 *
 * <p>Dedicated and published servers and the singleplayer owner qualify; a gametest server never
 * does.
 */
public final class FirstRun {

    private FirstRun() {
    }

    /** True for a real server's run the player is taking part in: the first-step applies. */
    public static boolean applies(MinecraftServer server, ServerPlayer player) {
        // Checked first, so a gametest server is excluded even when published or owned.
        if (server instanceof GameTestServer) {
            return false;
        }
        return server.isDedicatedServer()
                || server.isPublished()
                || Compat.isSingleplayerOwner(server, player);
    }
}
