// Plain stand-in for the host library's Codec.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.*;
import java.util.function.Function;

/** Reads and writes values of {@code A} in any {@link DynamicOps} format. */
public interface Codec<A> {
	Codec<Boolean> BOOL = number(n -> n.intValue() != 0);
	Codec<Byte> BYTE = number(Number::byteValue);
	Codec<Integer> INT = number(Number::intValue);
	Codec<Long> LONG = number(Number::longValue);
	Codec<Float> FLOAT = number(Number::floatValue);
	Codec<Double> DOUBLE = number(Number::doubleValue);

	Codec<String> STRING = new Codec<>() {
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) {
			return DataResult.success(ops.createString(value));
		}

		public <T> DataResult<String> parse(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
	};

	/** Keeps the input as it is, with its format. */
	Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Dynamic<?> value) {
			return DataResult.success(value.convert(ops).value());
		}

		public <T> DataResult<Dynamic<?>> parse(DynamicOps<T> ops, T input) {
			return DataResult.success(new Dynamic<>(ops, input));
		}
	};

	/** Bytes, written as a list of byte numbers. */
	Codec<java.nio.ByteBuffer> BYTE_BUFFER = BYTE.listOf().xmap(bytes -> {
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(bytes.size());
		bytes.forEach(buffer::put);
		return buffer.flip();
	}, buffer -> {
		List<Byte> bytes = new ArrayList<>();
		for (java.nio.ByteBuffer b = buffer.duplicate(); b.hasRemaining(); ) bytes.add(b.get());
		return bytes;
	});

	/**
	 * {@code value} written onto {@code prefix}. A codec implements this and {@link #decode}, or
	 * {@link #encodeStart} and {@link #parse}: each pair is written through the other.
	 */
	default <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefix) {
		return encodeStart(ops, value).flatMap(encoded -> ops.mergeToPrimitive(prefix, encoded));
	}

	default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) { return encode(value, ops, ops.empty()); }

	/** The value read from {@code input}, with what of the input is left. */
	default <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
		return parse(ops, input).map(value -> Pair.of(value, ops.empty()));
	}

	default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::first); }

	default <T> DataResult<A> parse(Dynamic<T> input) { return parse(input.ops(), input.value()); }

	private static <A> Codec<A> number(Function<Number, A> from) {
		return new Codec<>() {
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
				return DataResult.success(value instanceof Boolean b ? ops.createBoolean(b) : ops.createNumeric((Number) value));
			}

			public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(from); }
		};
	}

	default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
								  Function<? super S, ? extends DataResult<? extends A>> from) {
		Codec<A> self = this;
		return new Codec<>() {
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
				return from.apply(value).flatMap(a -> self.encodeStart(ops, a));
			}

			public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
				return self.parse(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
			}
		};
	}

	default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
	}

	default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
									  Function<? super S, ? extends A> from) {
		return flatXmap(to, s -> DataResult.success(from.apply(s)));
	}

	default Codec<A> validate(Function<A, DataResult<A>> check) { return flatXmap(check, check); }

	default Codec<List<A>> listOf() { return listOf(0, Integer.MAX_VALUE); }

	default Codec<List<A>> listOf(int min, int max) {
		Codec<A> self = this;
		return new Codec<>() {
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
				if (value.size() < min || value.size() > max) return sizeError(value.size(), min, max);
				List<T> out = new ArrayList<>();
				for (A a : value) {
					DataResult<T> e = self.encodeStart(ops, a);
					if (e.isError()) return e;
					out.add(e.getOrThrow());
				}
				return DataResult.success(ops.createList(out));
			}

			public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
				return ops.getList(input).flatMap(list -> {
					if (list.size() < min || list.size() > max) return sizeError(list.size(), min, max);
					List<A> out = new ArrayList<>();
					for (T t : list) {
						DataResult<A> d = self.parse(ops, t);
						if (d.isError()) return DataResult.error(d.error().orElseThrow().messageSupplier());
						out.add(d.getOrThrow());
					}
					return DataResult.success(List.copyOf(out));
				});
			}
		};
	}

	private static <R> DataResult<R> sizeError(int size, int min, int max) {
		return DataResult.error(() -> "List of " + size + " elements, not " + min + " to " + max);
	}

	/** A map with keys written as strings. */
	static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
		return new Codec<>() {
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> value) {
				Map<String, T> out = new LinkedHashMap<>();
				for (Map.Entry<K, V> e : value.entrySet()) {
					DataResult<String> k = keys.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
					DataResult<T> v = values.encodeStart(ops, e.getValue());
					if (k.isError()) return DataResult.error(k.error().orElseThrow().messageSupplier());
					if (v.isError()) return v;
					out.put(k.getOrThrow(), v.getOrThrow());
				}
				return DataResult.success(ops.createMap(out));
			}

			public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
				return ops.getMap(input).flatMap(map -> {
					Map<K, V> out = new LinkedHashMap<>();
					for (Map.Entry<String, T> e : map.entrySet()) {
						DataResult<K> k = keys.parse(ops, ops.createString(e.getKey()));
						DataResult<V> v = values.parse(ops, e.getValue());
						if (k.isError()) return DataResult.error(k.error().orElseThrow().messageSupplier());
						if (v.isError()) return DataResult.error(v.error().orElseThrow().messageSupplier());
						out.put(k.getOrThrow(), v.getOrThrow());
					}
					return DataResult.success(out);
				});
			}
		};
	}

	default MapCodec<A> fieldOf(String name) {
		return optionalFieldOf(name).flatXmap(
			o -> o.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "No key " + name)),
			a -> DataResult.success(Optional.of(a)));
	}

	/** Absent reads as empty; present but unreadable is an error. */
	default MapCodec<Optional<A>> optionalFieldOf(String name) {
		Codec<A> self = this;
		return new MapCodec<>() {
			public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
				T value = input.get(name);
				return value == null ? DataResult.success(Optional.empty()) : self.parse(ops, value).map(Optional::of);
			}

			public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> into) {
				if (value.isEmpty()) return DataResult.success(into);
				return self.encodeStart(ops, value.get()).map(t -> {
					into.put(name, t);
					return into;
				});
			}
		};
	}

	default MapCodec<A> optionalFieldOf(String name, A fallback) {
		// Writes the field even when the value equals the fallback. DataFixerUpper's
		// optionalFieldOf with a default leaves it out in that case.
		return optionalFieldOf(name).xmap(o -> o.orElse(fallback), Optional::of);
	}
}
