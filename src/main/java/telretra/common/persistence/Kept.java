package telretra.common.persistence;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * A decoded value, or the raw data this build could not decode. Raw data is written back as it
 * came, so a newer build's save survives a round trip through this one.
 */
public sealed interface Kept<T> {

    /** The decoded value; empty for raw data. */
    Optional<T> value();

    static <T> Kept<T> of(T value) {
        return new Decoded<>(value);
    }

    /** A value this build reads. */
    record Decoded<T>(T decoded) implements Kept<T> {
        @Override
        public Optional<T> value() {
            return Optional.of(decoded);
        }
    }

    /** Data this build could not decode, with the reason. */
    record Raw<T>(Dynamic<?> data, String reason) implements Kept<T> {
        @Override
        public Optional<T> value() {
            return Optional.empty();
        }
    }

    /**
     * A codec that never fails to decode: what {@code inner} cannot read is kept raw and
     * {@code onRaw} is told why. A value is written map-shaped, under {@code value}, so every kept
     * form can stand where a map is expected (player attachments).
     */
    static <T> Codec<Kept<T>> codec(Codec<T> inner, Consumer<String> onRaw) {
        // The value field makes a decoded value map-shaped even when inner writes a plain number
        // or string.
        Codec<T> wrapped = inner.fieldOf("value").codec();
        return new Codec<>() {
            @Override
            public <O> DataResult<O> encode(Kept<T> kept, DynamicOps<O> ops, O prefix) {
                return switch (kept) {
                    case Decoded<T> value -> wrapped.encode(value.decoded(), ops, prefix);
                    // Raw data goes back as it was read, without a value field, converted into the
                    // caller's ops and merged into the prefix.
                    case Raw<T> raw -> ops.mergeToPrimitive(prefix, raw.data().convert(ops).value());
                };
            }

            @Override
            public <O> DataResult<Pair<Kept<T>, O>> decode(DynamicOps<O> ops, O input) {
                DataResult<T> decoded = wrapped.parse(ops, input);
                if (decoded.isSuccess()) {
                    return DataResult.success(Pair.of(Kept.of(decoded.getOrThrow()), input));
                }
                // A failed parse always carries an error, so orElseThrow does not throw here.
                String reason = decoded.error().orElseThrow().message();
                onRaw.accept(reason);
                // Decoding succeeds even here; the whole input is kept, so a later encode writes
                // it back unchanged.
                return DataResult.success(Pair.of(new Raw<T>(new Dynamic<>(ops, input), reason), input));
            }
        };
    }
}
