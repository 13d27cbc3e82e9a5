package telretra.compat.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

/**
 * An optional field whose fallback stands in only for a missing field.
 */
public final class StrictOptional {
    private StrictOptional() {}

    /** Absent reads as {@code fallback}; present but rejected by {@code codec} is an error. */
    public static <T> MapCodec<T> of(final Codec<T> codec, final String name, final T fallback) {
        // Encoding wraps the value in Optional.of, so the fallback is written out like any other
        // value, never omitted.
        return codec.optionalFieldOf(name).xmap(value -> value.orElse(fallback), Optional::of);
    }
}
