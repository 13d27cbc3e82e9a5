// Plain stand-in for the host's Style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

/** How a component is drawn; null fields are inherited from the parent. */
public record Style(@Nullable Integer color, @Nullable Boolean bold, @Nullable Boolean italic,
					@Nullable Boolean underlined, @Nullable ClickEvent clickEvent, @Nullable FontDescription font) {
	public static final Style EMPTY = new Style(null, null, null, null, null, null);

	public @Nullable Integer getColor() { return color; }

	public Style withColor(@Nullable Integer rgb) { return new Style(rgb, bold, italic, underlined, clickEvent, font); }

	public Style withColor(ChatFormatting colour) { return withColor(colour.getColor()); }

	public Style withBold(@Nullable Boolean on) { return new Style(color, on, italic, underlined, clickEvent, font); }

	public Style withItalic(@Nullable Boolean on) { return new Style(color, bold, on, underlined, clickEvent, font); }

	public Style withUnderlined(@Nullable Boolean on) { return new Style(color, bold, italic, on, clickEvent, font); }

	public Style withClickEvent(@Nullable ClickEvent event) {
		return new Style(color, bold, italic, underlined, event, font);
	}

	public Style withFont(@Nullable FontDescription font) {
		return new Style(color, bold, italic, underlined, clickEvent, font);
	}

	public Style applyFormat(ChatFormatting format) {
		return switch (format) {
			case BOLD -> withBold(true);
			case ITALIC -> withItalic(true);
			case UNDERLINE -> withUnderlined(true);
			case RESET -> EMPTY;
			default -> format.isColor() ? withColor(format) : this;
		};
	}

	/** This style with {@code parent}'s values where this one has none. */
	public Style applyTo(Style parent) {
		return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
			italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
			clickEvent != null ? clickEvent : parent.clickEvent, font != null ? font : parent.font);
	}
}
