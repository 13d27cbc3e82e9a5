// Plain stand-in for the host library's DataResult.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.*;

/** A decoded or encoded value, or the message of why there is none. */
public sealed interface DataResult<R> {
	static <R> DataResult<R> success(R value) { return new Success<>(value); }

	static <R> DataResult<R> error(Supplier<String> message) { return new Error<>(message); }

	Optional<R> result();

	Optional<Error<R>> error();

	default boolean isSuccess() { return this instanceof Success; }

	default boolean isError() { return this instanceof Error; }

	default R getOrThrow() {
		return result().orElseThrow(() -> new IllegalStateException(error().orElseThrow().message()));
	}

	@SuppressWarnings("unchecked")
	default <U> DataResult<U> map(Function<? super R, ? extends U> f) {
		return this instanceof Success<R>(R value) ? success(f.apply(value)) : (DataResult<U>) this;
	}

	@SuppressWarnings("unchecked")
	default <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> f) {
		return this instanceof Success<R>(R value) ? f.apply(value) : (DataResult<U>) this;
	}

	record Success<R>(R value) implements DataResult<R> {
		public Optional<R> result() { return Optional.of(value); }

		public Optional<Error<R>> error() { return Optional.empty(); }
	}

	/**
	 * This stub's error holds only a message, while the library's error can also carry a partial
	 * result and a lifecycle, which map and flatMap pass along.
	 */
	record Error<R>(Supplier<String> messageSupplier) implements DataResult<R> {
		public String message() { return messageSupplier.get(); }

		public Optional<R> result() { return Optional.empty(); }

		public Optional<Error<R>> error() { return Optional.of(this); }
	}
}
