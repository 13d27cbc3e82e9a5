// Plain stand-in for the host library's Pair.
package com.mojang.datafixers.util;

/** Two values together. */
public record Pair<F, S>(F first, S second) {
	/**
	 * The accessors are first() and second(); DFU's Pair names them getFirst() and getSecond().
	 */
	public static <F, S> Pair<F, S> of(F first, S second) { return new Pair<>(first, second); }
}
