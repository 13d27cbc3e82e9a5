// Plain stand-in for the host library's Dynamic.
package com.mojang.serialization;

public record Dynamic<T>(DynamicOps<T> ops, T value) {
	public T getValue() { return value; }

	public <U> Dynamic<U> convert(DynamicOps<U> to) { return new Dynamic<>(to, ops.convertTo(to, value)); }
}
