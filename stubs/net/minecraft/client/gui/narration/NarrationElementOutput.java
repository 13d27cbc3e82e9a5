// Plain stand-in for the host's NarrationElementOutput.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
	void add(NarratedElementType type, Component text);

	/** The output for entries nested in this one. */
	NarrationElementOutput nest();
}
