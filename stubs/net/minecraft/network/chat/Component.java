// Plain stand-in for the host's Component.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

/** A piece of chat text: its own contents, then its siblings, each with a style. */
public interface Component extends FormattedText {
	static MutableComponent literal(String text) { return new MutableComponent(new ComponentContents.Literal(text)); }

	static MutableComponent translatable(String key, Object... args) {
		return new MutableComponent(new ComponentContents.Translatable(key, args));
	}

	static MutableComponent empty() { return literal(""); }

	static MutableComponent keybind(String name) { return new MutableComponent(new ComponentContents.Keybind(name)); }

	ComponentContents getContents();

	Style getStyle();

	List<Component> getSiblings();

	/** The whole text, translated, without styles. */
	default String getString() {
		StringBuilder text = new StringBuilder(getContents().text());
		getSiblings().forEach(sibling -> text.append(sibling.getString()));
		return text.toString();
	}

	default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString()); }

	/** A mutable copy of the contents and style, without siblings. */
	default MutableComponent plainCopy() { return new MutableComponent(getContents()).setStyle(getStyle()); }

	default MutableComponent copy() {
		MutableComponent copy = plainCopy();
		getSiblings().forEach(copy::append);
		return copy;
	}
}
