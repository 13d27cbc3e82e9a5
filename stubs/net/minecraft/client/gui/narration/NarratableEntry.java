// Plain stand-in for the host's NarratableEntry.
package net.minecraft.client.gui.narration;

/** Something on a screen the narrator can read. */
public interface NarratableEntry {
	NarrationPriority narrationPriority();

	default boolean isActive() { return true; }

	void updateNarration(NarrationElementOutput output);

	enum NarrationPriority { NONE, HOVERED, FOCUSED }
}
