// Plain stand-in for the host's GameNarrator.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** The stand-in has no speech, so narration is taken and dropped. */
public class GameNarrator {
	public void saySystemQueued(Component text) {}
}
