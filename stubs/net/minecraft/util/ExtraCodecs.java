// Plain stand-in for the host's ExtraCodecs.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ExtraCodecs {
	public static final Codec<Integer> POSITIVE_INT = Codec.INT.validate(
		n -> n > 0 ? DataResult.success(n) : DataResult.error(() -> "Value must be positive: " + n));

	private ExtraCodecs() {}
}
