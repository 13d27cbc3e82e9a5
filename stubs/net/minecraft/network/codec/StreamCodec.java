// Plain stand-in for the host's StreamCodec.
package net.minecraft.network.codec;

/** Writes values of {@code V} to a buffer of {@code B} and reads them back. */
public interface StreamCodec<B, V> {
	V decode(B buffer);

	void encode(B buffer, V value);

	/** This codec, seen as one over a narrower buffer type. */
	@SuppressWarnings("unchecked")
	default <S extends B> StreamCodec<S, V> cast() { return (StreamCodec<S, V>) this; }
}
