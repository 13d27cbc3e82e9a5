package telretra.compat.data;

import net.minecraft.world.level.saveddata.SavedData;

/**
 * Base for level-persisted stores opened through {@link SavedStores}.
 */
public abstract class TelretraSavedData extends SavedData {}
