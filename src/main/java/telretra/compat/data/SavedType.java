package telretra.compat.data;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

/**
 * A kind of level store: saved as {@code telretra:<path>}, made empty by {@code create}, written
 * whole by {@code codec}.
 */
public record SavedType<T extends TelretraSavedData>(String path, Supplier<T> create, Codec<T> codec) {
}
