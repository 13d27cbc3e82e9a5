// Plain stand-in for the host's EnumProperty.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

/** A property over some constants of an enum, named in lower case. */
public final class EnumProperty<T extends Enum<T>> extends Property<T> {
	private final List<T> values;

	private EnumProperty(String name, List<T> values) {
		super(name);
		this.values = values;
	}

	@SafeVarargs
	public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
		return new EnumProperty<>(name, values.length == 0 ? List.of(type.getEnumConstants()) : List.of(values));
	}

	public List<T> getPossibleValues() { return values; }

	/**
	 * This is the lower-cased constant name; the game uses the constant's serialized name.
	 */
	public String getName(T value) { return value.name().toLowerCase(Locale.ROOT); }
}
