// Plain stand-in for the host's FormattedCharSequence.
package net.minecraft.util;

/** Text laid out for drawing; the stand-in keeps its characters and drops its styles. */
@FunctionalInterface
public interface FormattedCharSequence {
	String text();

	static FormattedCharSequence forward(String text) { return () -> text; }

	static FormattedCharSequence composite(FormattedCharSequence first, FormattedCharSequence second) {
		return () -> first.text() + second.text();
	}
}
