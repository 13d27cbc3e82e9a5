package telretra.common.persistence;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

import telretra.compat.data.SavedStores;
import telretra.compat.data.SavedType;
import telretra.compat.data.TelretraSavedData;
import telretra.compat.world.Levels;

/**
 * The saved-data {@link PlayerSlot} backing: each slot is a persisted map from player UUID to its
 * kept form, stored on the overworld through the compat wrappers. The store is named after the
 * slot id's path alone, so two slots sharing a path would collide.
 *
 * <p>Keeping the {@link Kept} form means a value a newer version wrote parses into
 * {@code Kept.Raw} and is written back as it came.
 */
public final class SavedSlots implements PlayerSlot.Factory {

    @Override
    public <T> PlayerSlot.Cell<T> create(PlayerSlot<T> slot) {
        SavedType<Store<T>> type = type(slot);
        return new PlayerSlot.Cell<T>() {
            @Override
            public @Nullable Kept<T> read(ServerPlayer player) {
                // Returns null when the player has no entry yet, which PlayerSlot reads as never
                // kept.
                return store(player).values.get(player.getUUID());
            }

            @Override
            public void write(ServerPlayer player, Kept<T> value) {
                Store<T> store = store(player);
                store.values.put(player.getUUID(), value);
                // Marking dirty is needed so the saved data is written out; without it an in-place
                // map change can be lost.
                store.setDirty();
            }

            private Store<T> store(ServerPlayer player) {
                // Every slot is stored on the overworld whatever level the player is in, so it
                // follows the player across dimensions.
                return SavedStores.of(Objects.requireNonNull(Levels.of(player).getServer()).overworld(), type);
            }
        };
    }

    /** The store shape for a slot: one "players" map field under a path-derived name. */
    static <T> SavedType<Store<T>> type(PlayerSlot<T> slot) {
        Codec<Store<T>> codec = Codec.unboundedMap(TelretraCodecs.UUID_STRING, slot.codec())
                .fieldOf("players").codec()
                .xmap(Store::new, store -> store.values);
        // The name uses the id's path only, so slots in different namespaces with the same path
        // share one store.
        return new SavedType<>("player_" + slot.id().getPath(), Store::new, codec);
    }

    static final class Store<T> extends TelretraSavedData {
        final Map<UUID, Kept<T>> values;

        Store() {
            this(Map.of());
        }

        private Store(Map<UUID, Kept<T>> values) {
            // Copied into a mutable TreeMap, since the no-arg constructor passes an immutable
            // empty map and decoding may give any map.
            this.values = new TreeMap<UUID, Kept<T>>(values);
        }
    }
}
