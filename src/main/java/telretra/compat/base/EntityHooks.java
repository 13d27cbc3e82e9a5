package telretra.compat.base;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/**
 * The behaviour half of {@link TelretraEntity}.
 */
public interface EntityHooks {
    /** Called while the entity is being constructed, before the subclass's fields are set. */
    void defineData(SyncedData synced);

    /**
     * Reads back what saveData writes; a missing or unreadable value reads as empty or as the
     * fallback, never throwing.
     */
    void loadData(DataIn input);

    /**
     * A value that does not encode is left out, never thrown.
     */
    void saveData(DataOut output);

    /** Whether the hit hurt the entity. */
    boolean damaged(DamageSource source, float amount);

    /** PASS keeps the game's default. */
    InteractionResult interacted(Player player, InteractionHand hand);
}
