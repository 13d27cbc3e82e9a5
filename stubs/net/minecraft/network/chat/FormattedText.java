// Plain stand-in for the host's FormattedText.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.stream.Collectors;

/** Text that may carry styles. */
public interface FormattedText {
	String getString();

	static FormattedText of(String text) { return () -> text; }

	static FormattedText composite(FormattedText... parts) {
		String text = Arrays.stream(parts).map(FormattedText::getString).collect(Collectors.joining());
		return () -> text;
	}
}
