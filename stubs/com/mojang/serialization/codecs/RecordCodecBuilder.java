// Plain stand-in for the host library's RecordCodecBuilder.
package com.mojang.serialization.codecs;

import com.mojang.serialization.*;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of a record codec: its map codec and how to get it from the record. Records of up to 8 fields. */
@SuppressWarnings("unchecked")
public record RecordCodecBuilder<O, F>(Function<O, F> getter, MapCodec<F> codec) {
	public static <O> Codec<O> create(Function<Instance<O>, MapCodec<O>> builder) { return builder.apply(new Instance<>()).codec(); }

	public static <O> MapCodec<O> mapCodec(Function<Instance<O>, MapCodec<O>> builder) { return builder.apply(new Instance<>()); }

	private <T> DataResult<Map<String, T>> write(O value, DynamicOps<T> ops, Map<String, T> into) {
		return codec.encode(getter.apply(value), ops, into);
	}

	/** The fields of one record, read in order and handed to its constructor. */
	public static class Product<O> {
		private final List<RecordCodecBuilder<O, ?>> fields;

		Product(RecordCodecBuilder<O, ?>... fields) { this.fields = List.of(fields); }

		final MapCodec<O> build(Function<Object[], O> make) {
			return new MapCodec<>() {
				public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
					Object[] values = new Object[fields.size()];
					for (int i = 0; i < values.length; i++) {
						DataResult<?> field = fields.get(i).codec().decode(ops, input);
						// Reading stops at the first field that fails, and only that field's
						// message is returned; the library's builder reads every field and joins
						// the failed fields' messages.
						if (field.isError()) return DataResult.error(field.error().orElseThrow().messageSupplier());
						values[i] = field.getOrThrow();
					}
					return DataResult.success(make.apply(values));
				}

				public <T> DataResult<Map<String, T>> encode(O value, DynamicOps<T> ops, Map<String, T> into) {
					for (RecordCodecBuilder<O, ?> field : fields) {
						DataResult<Map<String, T>> written = field.write(value, ops, into);
						// Writing returns at the first field that fails, leaving the earlier
						// fields in into; the library's record builder goes on through the
						// remaining fields and gathers their errors.
						if (written.isError()) return written;
					}
					return DataResult.success(into);
				}
			};
		}
	}

	/**
	 * Here group stops at eight fields, while the library's Instance has group for up to sixteen.
	 */
	public static final class Instance<O> {
		public <T1> P1<O, T1> group(RecordCodecBuilder<O, T1> f1) {
			return new P1<>(f1);
		}
		public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) {
			return new P2<>(f1, f2);
		}
		public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3) {
			return new P3<>(f1, f2, f3);
		}
		public <T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4) {
			return new P4<>(f1, f2, f3, f4);
		}
		public <T1, T2, T3, T4, T5> P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5) {
			return new P5<>(f1, f2, f3, f4, f5);
		}
		public <T1, T2, T3, T4, T5, T6> P6<O, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6) {
			return new P6<>(f1, f2, f3, f4, f5, f6);
		}
		public <T1, T2, T3, T4, T5, T6, T7> P7<O, T1, T2, T3, T4, T5, T6, T7> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7) {
			return new P7<>(f1, f2, f3, f4, f5, f6, f7);
		}
		public <T1, T2, T3, T4, T5, T6, T7, T8> P8<O, T1, T2, T3, T4, T5, T6, T7, T8> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8) {
			return new P8<>(f1, f2, f3, f4, f5, f6, f7, f8);
		}
	}

	public static final class P1<O, T1> extends Product<O> {
		P1(RecordCodecBuilder<O, ?>... fields) { super(fields); }

		/**
		 * The Instance argument is ignored here, where the library applies the group through it.
		 */
		public MapCodec<O> apply(Instance<O> i, Function<T1, O> make) { return build(a -> make.apply((T1) a[0])); }
	}

	public static final class P2<O, T1, T2> extends Product<O> {
		P2(RecordCodecBuilder<O, ?>... fields) { super(fields); }

		public MapCodec<O> apply(Instance<O> i, BiFunction<T1, T2, O> make) { return build(a -> make.apply((T1) a[0], (T2) a[1])); }
	}

	/**
	 * In the library, these arities are com.mojang.datafixers.util.Function3 and its siblings, not
	 * nested interfaces.
	 */
	public interface F3<T1, T2, T3, R> {
		R apply(T1 t1, T2 t2, T3 t3);
	}

	public static final class P3<O, T1, T2, T3> extends Product<O> {
		P3(RecordCodecBuilder<O, ?>... fields) { super(fields); }

		public MapCodec<O> apply(Instance<O> i, F3<T1, T2, T3, O> make) { return build(a -> make.apply((T1) a[0], (T2) a[1], (T3) a[2])); }
	}

	public interface F4<T1, T2, T3, T4, R> {
		R apply(T1 t1, T2 t2, T3 t3, T4 t4);
	}

	public static final class P4<O, T1, T2, T3, T4> extends Product<O> {
		P4(RecordCodecBuilder<O, ?>... fields) { super(fields); }

		public MapCodec<O> apply(Instance<O> i, F4<T1, T2, T3, T4, O> make) { return build(a -> make.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3])); }
	}

	public interface F5<T1, T2, T3, T4, T5, R> {
		R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
	}

	public static final class P5<O, T1, T2, T3, T4, T5> extends Product<O> {
		P5(RecordCodecBuilder<O, ?>... fields) { super(fields); }

		public MapCodec<O> apply(Instance<O> i, F5<T1, T2, T3, T4, T5, O> make) { return build(a -> make.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4])); }
	}

	public interface F6<T1, T2, T3, T4, T5, T6, R> {
		R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6);
	}

	public static final class P6<O, T1, T2, T3, T4, T5, T6> extends Product<O> {
		P6(RecordCodecBuilder<O, ?>... fields) { super(fields); }

		public MapCodec<O> apply(Instance<O> i, F6<T1, T2, T3, T4, T5, T6, O> make) { return build(a -> make.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5])); }
	}

	public interface F7<T1, T2, T3, T4, T5, T6, T7, R> {
		R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7);
	}

	public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> extends Product<O> {
		P7(RecordCodecBuilder<O, ?>... fields) { super(fields); }

		public MapCodec<O> apply(Instance<O> i, F7<T1, T2, T3, T4, T5, T6, T7, O> make) { return build(a -> make.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6])); }
	}

	public interface F8<T1, T2, T3, T4, T5, T6, T7, T8, R> {
		R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8);
	}

	public static final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> extends Product<O> {
		P8(RecordCodecBuilder<O, ?>... fields) { super(fields); }

		public MapCodec<O> apply(Instance<O> i, F8<T1, T2, T3, T4, T5, T6, T7, T8, O> make) { return build(a -> make.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7])); }
	}
}
