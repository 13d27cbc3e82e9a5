/*
 * Keeps, as saved data, a map from UUID to a stored automaton, which is its AutomatonData plus a
 * list of item stacks. Callers reach it through of, which always fetches the overworld's instance.
 * The codec writes the map under "automata" with string UUID keys, and each value goes through
 * Kept, whose callback warn logs an entry that is kept raw. put and remove edit the map and then
 * call setDirty, while get returns the Kept wrapper as stored.
 */
package telretra.common.automaton;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

import telretra.common.TelretraMod;
import telretra.common.persistence.Kept;
import telretra.common.persistence.TelretraCodecs;
import telretra.compat.data.SavedStores;
import telretra.compat.data.SavedType;
import telretra.compat.data.TelretraSavedData;
import telretra.compat.stack.StackData;

/**
 * Stored automata by id, with their data and items.
 *
 * The store lives in the overworld.
 */
public final class StoredAutomata extends TelretraSavedData {

    /** One stored automaton. */
    public record Stored(AutomatonData data, List<ItemStack> items) {

        /**
         * The automaton data is saved under the key "telretra"; renaming a key makes existing saves
         * unreadable by this codec.
         */
        public static final Codec<Stored> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                AutomatonData.CODEC.fieldOf("telretra")
                    .forGetter(Stored::data),
                StackData.optionalCodec().listOf().fieldOf("items")
                    .forGetter(Stored::items))
            .apply(instance, Stored::new));

        /**
         * List.copyOf makes an unmodifiable snapshot, so later edits to the caller's list don't
         * reach the record; a null list or null element throws.
         */
        public Stored {
            items = List.copyOf(items);
        }

    }

    /**
     * xmap builds a store from a decoded map and encodes a store as its entries map, with no other
     * state involved.
     */
    private static final Codec<StoredAutomata> CODEC = Codec.unboundedMap(TelretraCodecs.UUID_STRING,
            Kept.codec(Stored.CODEC, StoredAutomata::warn))
        .fieldOf("automata").codec()
        .xmap(StoredAutomata::new,
            store -> store.entries);

    /**
     * The save name, a factory for an empty store, and the codec that restores a saved one.
     */
    public static final SavedType<StoredAutomata> TYPE = new SavedType<>(
        "stored_automata",
        StoredAutomata::new,
        CODEC);

    /**
     * Sorted by UUID, so iteration, and with it the encoded order, follows the ids.
     */
    private final TreeMap<UUID, Kept<Stored>> entries;

    public StoredAutomata() {
        this(Map.of());
    }

    private StoredAutomata(Map<UUID, Kept<Stored>> entries) {
        // Copies into a mutable TreeMap; the public constructor passes the immutable Map.of(),
        // which put and remove could not edit.
        this.entries = new TreeMap<>(entries);
    }

    private static void warn(String reason) {
        TelretraMod.LOGGER.warn(
            "A stored automaton is kept raw,"
                + " unreadable by this build: {}",
            reason);
    }

    /** The store of a server. */
    public static StoredAutomata of(MinecraftServer server) {
        // Whichever level the caller is in, the lookup goes to the overworld.
        return SavedStores.of(server.overworld(), TYPE);
    }

    /**
     * An entry with the same id is replaced.
     */
    public void put(UUID id, Stored stored) {
        entries.put(id, Kept.of(stored));
        setDirty();
    }

    /**
     * An unknown id gives an empty Optional; a present entry may be one held raw.
     */
    public Optional<Kept<Stored>> get(UUID id) {
        return Optional.ofNullable(entries.get(id));
    }

    /**
     * setDirty runs even when the id was absent.
     */
    public void remove(UUID id) {
        entries.remove(id);
        setDirty();
    }

}
