// Plain stand-in for the host's DataComponentGetter.
package net.minecraft.core.component;

import org.jspecify.annotations.Nullable;

public interface DataComponentGetter {
	<T> @Nullable T get(DataComponentType<? extends T> type);
}
