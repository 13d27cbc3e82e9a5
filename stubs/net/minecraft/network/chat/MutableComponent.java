// Plain stand-in for the host's MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

/**
 * Has no equals override, so look-alike components are unequal, unlike the game's.
 */
public final class MutableComponent implements Component {
	private final ComponentContents contents;
	private final List<Component> siblings = new ArrayList<>();
	private Style style = Style.EMPTY;

	MutableComponent(ComponentContents contents) { this.contents = contents; }

	public ComponentContents getContents() { return contents; }

	public Style getStyle() { return style; }

	public List<Component> getSiblings() { return siblings; }

	public MutableComponent setStyle(Style style) {
		this.style = style;
		return this;
	}

	public MutableComponent append(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	public MutableComponent append(String text) { return append(Component.literal(text)); }

	public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }

	public MutableComponent withStyle(Style added) { return setStyle(added.applyTo(style)); }

	public MutableComponent withStyle(ChatFormatting... formats) {
		for (ChatFormatting format : formats) style = style.applyFormat(format);
		return this;
	}

	public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

	/**
	 * Plain text, where the game prints a debug form.
	 */
	public String toString() { return getString(); }
}
