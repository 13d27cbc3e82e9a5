// Plain stand-in for the host's Language.
package net.minecraft.locale;

import java.util.Map;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** The loaded translations; a missing key reads as itself. */
public class Language {
	private static volatile Language instance = new Language(Map.of());

	private final Map<String, String> entries;

	public Language(Map<String, String> entries) { this.entries = Map.copyOf(entries); }

	public static Language getInstance() { return instance; }

	public static void inject(Language language) { instance = language; }

	public String getOrDefault(String key) { return entries.getOrDefault(key, key); }

	/** Left-to-right text only: the characters in their given order. */
	public FormattedCharSequence getVisualOrder(FormattedText text) { return FormattedCharSequence.forward(text.getString()); }
}
