package telretra.common.persistence;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;

/**
 * A typed, default-holding field in a player's persistent store.
 *
 * <p>Declare the slot with a codec and the empty value a first read returns. The backing
 * {@link Cell} comes from an installed {@link Factory}; a value a newer build wrote is kept raw
 * and read-only, so it survives rewriting.
 */
public final class PlayerSlot<T> {

    private final Identifier id;
    private final Codec<Kept<T>> codec;
    private final T empty;

    /**
     * Stays null until bind runs; every read and write fails fast before that.
     */
    private @Nullable Cell<T> cell;

    private PlayerSlot(Identifier id, Codec<T> codec, T empty) {
        this.id = id;
        // The logger callback runs when decoding keeps a value raw, naming this slot's id.
        this.codec = Kept.codec(codec, reason -> TelretraMod.LOGGER.warn(
                "Player data {} kept raw, read-only until a build that reads it: {}", id, reason));
        this.empty = empty;
    }

    /** Declare a slot: the marker id, the codec, and the initial value. */
    public static <T> PlayerSlot<T> declare(Identifier id, Codec<T> codec, T empty) {
        return new PlayerSlot<T>(id, codec, empty);
    }

    public Identifier id() {
        return id;
    }

    /** The keeping codec for this slot, raw-retaining: a foreign write survives rewriting. */
    public Codec<Kept<T>> codec() {
        return codec;
    }

    /** The fresh slot's stored form: the empty value. */
    public Kept<T> initial() {
        return Kept.of(empty);
    }

    /** Bind this slot's backing cell. */
    void bind(Factory factory) {
        cell = factory.create(this);
    }

    /** The kept cell, or null when nothing is kept for the player yet. */
    public @Nullable Kept<T> kept(ServerPlayer player) {
        return Objects.requireNonNull(cell, "no PlayerSlot.Factory installed").read(player);
    }

    /** Keep a value: the internal write, raw included, which the mutators refuse. */
    public void keep(ServerPlayer player, Kept<T> value) {
        Objects.requireNonNull(cell, "no PlayerSlot.Factory installed").write(player, value);
    }

    /** The stored value, or the empty default. */
    public T get(ServerPlayer player) {
        Kept<T> kept = kept(player);
        // No kept entry and a raw entry with no readable value both yield the empty default.
        return kept == null ? empty : kept.value().orElse(empty);
    }

    /** True once a value is kept for the player. */
    public boolean has(ServerPlayer player) {
        return kept(player) != null;
    }

    /** A foreign, newer-build value is here: the slot refuses to overwrite what it cannot read. */
    public boolean readOnly(ServerPlayer player) {
        return kept(player) instanceof Kept.Raw;
    }

    /**
     * Store a value. Refuses a read-only slot rather than overwrite a newer build's data.
     * Returns whether the value was recorded.
     */
    public boolean set(ServerPlayer player, T value) {
        // A raw value from a newer build is never replaced through set or modify; only keep can
        // overwrite it.
        if (kept(player) instanceof Kept.Raw<?> raw) {
            TelretraMod.LOGGER.warn(
                    "Player data {} was written by a newer build and is read-only here ({}); not recorded", id,
                    raw.reason());
            return false;
        }
        keep(player, Kept.of(value));
        return true;
    }

    /** Update the stored value against its current one (the empty default before any write). */
    public boolean modify(ServerPlayer player, UnaryOperator<T> change) {
        // When the slot is read-only the change still runs on the default, but its result is
        // discarded and false returned.
        return set(player, change.apply(get(player)));
    }

    /** Where the installed storage keeps a slot's kept values: one cell is one player's value. */
    public interface Cell<T> {
        @Nullable Kept<T> read(ServerPlayer player);

        void write(ServerPlayer player, Kept<T> value);
    }

    /** A storage seam: mints a {@link Cell} for each declared slot. Install one before players join. */
    public interface Factory {
        <T> Cell<T> create(PlayerSlot<T> slot);
    }
}
