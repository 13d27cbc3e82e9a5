// Plain stand-in for the host's CommonComponents.
package net.minecraft.network.chat;

import java.util.Collection;

public final class CommonComponents {
	public static final Component EMPTY = Component.empty();
	public static final Component SPACE = Component.literal(" ");
	public static final Component NEW_LINE = Component.literal("\n");
	public static final Component ELLIPSIS = Component.literal("...");
	public static final Component NARRATION_SEPARATOR = Component.literal(". ");

	private CommonComponents() {}

	public static MutableComponent joinLines(Collection<? extends Component> lines) {
		return ComponentUtils.formatList(lines, NEW_LINE);
	}

	/** {@code name: value}. */
	public static MutableComponent optionNameValue(Component name, Component value) {
		// A fixed ': ', unlike the game, which uses the translatable key options.generic_value.
		return Component.empty().append(name).append(": ").append(value);
	}
}
