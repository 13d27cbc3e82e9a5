// Plain stand-in for the host's EntityTypeTest.
package net.minecraft.world.level.entity;

import org.jspecify.annotations.Nullable;

/** Narrows a {@code B} to a {@code T}, or null. */
public interface EntityTypeTest<B, T extends B> {
	@Nullable T tryCast(B value);

	static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
		return value -> type.isInstance(value) ? type.cast(value) : null;
	}
}
