// Plain stand-in for the host's ComponentContents.
package net.minecraft.network.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;
import net.minecraft.locale.Language;

/** What a component says before its siblings. */
public sealed interface ComponentContents {
	String text();

	record Literal(String text) implements ComponentContents {}

	/** A key mapping's name, shown as the key bound to it; as its translated name when no mapping has it. */
	record Keybind(String name) implements ComponentContents {
		public String text() { return KeyMapping.keyOf(name).orElseGet(() -> Language.getInstance().getOrDefault(name)); }
	}

	/** A language key with {@code %s} / {@code %1$s} places for its arguments. */
	record Translatable(String key, Object[] args) implements ComponentContents {
		private static final Pattern PLACE = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

		public String text() {
			Matcher m = PLACE.matcher(Language.getInstance().getOrDefault(key));
			StringBuilder out = new StringBuilder();
			int next = 0;
			while (m.find()) {
				String value;
				if (m.group(2).equals("%")) value = "%";
				else {
					int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
					// Missing arguments read as empty here; Minecraft shows the whole unformatted
					// text instead.
					Object arg = index < args.length ? args[index] : "";
					value = arg instanceof Component c ? c.getString() : String.valueOf(arg);
				}
				m.appendReplacement(out, Matcher.quoteReplacement(value));
			}
			return m.appendTail(out).toString();
		}
	}
}
