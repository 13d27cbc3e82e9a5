package telretra.compat.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedDataType;

import telretra.common.TelretraMod;

/**
 * Opens level-attached stores, caching one vanilla type per {@link SavedType}.
 */
public final class SavedStores {
    /**
     * Concurrent map, since stores may be opened from more than one thread; each SavedType maps to
     * one vanilla type for the life of the process.
     */
    private static final Map<SavedType<?>, SavedDataType<?>> TYPES = new ConcurrentHashMap<>();

    private SavedStores() {}

    /** The {@code level}-attached store of {@code type}, created on first access. */
    public static <T extends TelretraSavedData> T of(final ServerLevel level, final SavedType<T> type) {
        return level.getDataStorage().computeIfAbsent(vanilla(type));
    }

    /** The cached vanilla attachment type backing {@code type}. */
    @SuppressWarnings("unchecked")
    public static <T extends TelretraSavedData> SavedDataType<T> vanilla(final SavedType<T> type) {
        // The factory and codec are taken from type once, at first use; later changes to them are
        // not seen.
        return (SavedDataType<T>) TYPES.computeIfAbsent(type,
                key -> new SavedDataType<>(TelretraMod.id(type.path()), type.create(), type.codec(), null));
    }
}
