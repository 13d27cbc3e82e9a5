package telretra.compat.world;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The level an entity lives in; server players get their {@link ServerLevel} directly.
 */
public final class Levels {

    private Levels() {
    }

    public static Level of(Entity entity) {
        return entity.level();
    }

    /**
     * The overload is chosen at compile time, so a ServerPlayer held as an Entity goes through the
     * general overload and gets a plain Level.
     */
    public static ServerLevel of(ServerPlayer player) {
        return player.level();
    }
}
