package telretra.compat.base;

import net.minecraft.network.syncher.EntityDataAccessor;

/**
 * Where an entity defines its synced values and their starting values.
 */
public interface SyncedData {
    <T> void define(EntityDataAccessor<T> accessor, T initial);
}
