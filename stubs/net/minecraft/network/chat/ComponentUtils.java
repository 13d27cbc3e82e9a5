// Plain stand-in for the host's ComponentUtils.
package net.minecraft.network.chat;

import java.util.Collection;

public final class ComponentUtils {
	public static final Component DEFAULT_NO_STYLE_SEPARATOR = Component.literal(", ");

	private ComponentUtils() {}

	/** {@code items} one after another with {@code separator} between them. */
	public static MutableComponent formatList(Collection<? extends Component> items, Component separator) {
		MutableComponent list = Component.empty();
		boolean first = true;
		for (Component item : items) {
			if (!first) list.append(separator);
			list.append(item);
			first = false;
		}
		return list;
	}

	/** {@code component} with {@code style}'s values where its own style has none. */
	public static MutableComponent mergeStyles(MutableComponent component, Style style) {
		return component.setStyle(component.getStyle().applyTo(style));
	}

	public static MutableComponent wrapInSquareBrackets(Component text) {
		// Fixed brackets; Minecraft uses the chat.square_brackets translation.
		return Component.literal("[").append(text).append("]");
	}
}
