package telretra.compat.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Thin wrappers over codec combinators.
 */
public final class Codecs {
    /**
     * Static helpers only; never instantiated.
     */
    private Codecs() {}

    /** A failed parse carrying {@code message}. */
    public static <T> DataResult<T> fail(final String message) {
        // The message is captured once, so the supplier always yields the same text.
        return DataResult.error(() -> message);
    }

    /** {@code result}'s failure message, or empty when it parsed. */
    public static Optional<String> message(final DataResult<?> result) {
        // Empty for a success, so callers can log only when something actually went wrong.
        return result.error().map(error -> error.message());
    }

    /** {@code result}'s value, throwing its error if it failed. */
    public static <T> T orThrow(final DataResult<T> result) {
        // Unlike the tag cursors, this propagates the failure instead of logging and carrying on.
        return result.getOrThrow();
    }

    /** A copy of {@code codec} that additionally refuses values {@code check} rejects. */
    public static <T> Codec<T> validate(final Codec<T> codec, final Function<T, DataResult<T>> check) {
        return codec.validate(check);
    }

    /** A list codec bounded to between {@code min} and {@code max} elements. */
    public static <T> Codec<List<T>> listOf(final Codec<T> codec, final int min, final int max) {
        // The bounds are passed to the list codec unchanged, so a list outside min to max fails to
        // parse or encode.
        return codec.listOf(min, max);
    }

    /** An optional field that, when absent, reads as {@link Optional#empty()}. */
    public static <T> MapCodec<Optional<T>> optionalField(final Codec<T> codec, final String name) {
        return codec.optionalFieldOf(name);
    }

    /** An optional field that, when absent, reads as {@code fallback}. */
    public static <T> MapCodec<T> optionalField(final Codec<T> codec, final String name, final T fallback) {
        // The fallback stands in only for an absent field; a present field that fails to decode is
        // handled by the codec, not replaced here.
        return codec.optionalFieldOf(name, fallback);
    }
}
