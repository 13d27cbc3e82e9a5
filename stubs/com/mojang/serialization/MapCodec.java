// Plain stand-in for the host library's MapCodec.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** Reads and writes {@code A} as fields of a map, beside other fields. */
public abstract class MapCodec<A> {
	/**
	 * In the library, decode reads a MapLike and encode writes to a RecordBuilder, not plain maps
	 * as here.
	 */
	public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

	/** Adds {@code value}'s fields to {@code into}. */
	public abstract <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> into);

	public final Codec<A> codec() {
		MapCodec<A> self = this;
		return new Codec<>() {
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
				return self.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap);
			}

			public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
				return ops.getMap(input).flatMap(map -> self.decode(ops, map));
			}
		};
	}

	public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
		return new RecordCodecBuilder<>(getter, this);
	}

	public final <B> MapCodec<B> flatXmap(Function<? super A, ? extends DataResult<? extends B>> to,
										 Function<? super B, ? extends DataResult<? extends A>> from) {
		MapCodec<A> self = this;
		return new MapCodec<>() {
			public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> input) {
				return self.decode(ops, input).flatMap(a -> to.apply(a).map(b -> (B) b));
			}

			public <T> DataResult<Map<String, T>> encode(B value, DynamicOps<T> ops, Map<String, T> into) {
				return from.apply(value).flatMap(a -> self.encode(a, ops, into));
			}
		};
	}

	public final <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
		return flatXmap(a -> DataResult.success(to.apply(a)), b -> DataResult.success(from.apply(b)));
	}

	/** A map codec over a codec that must write a map. */
	public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
		return new MapCodec<>() {
			public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
				return codec.parse(ops, ops.createMap(input));
			}

			public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> into) {
				return codec.encodeStart(ops, value).flatMap(ops::getMap).map(fields -> {
					into.putAll(fields);
					return into;
				});
			}
		};
	}

	/** Writes nothing and reads a fresh value. */
	public static <A> MapCodec<A> unit(Supplier<A> value) {
		return new MapCodec<>() {
			public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
				return DataResult.success(value.get());
			}

			public <T> DataResult<Map<String, T>> encode(A a, DynamicOps<T> ops, Map<String, T> into) {
				return DataResult.success(into);
			}
		};
	}
}
