// Plain stand-in for the host's CharacterEvent.
package net.minecraft.client.input;

/** A typed character. */
public record CharacterEvent(int codepoint, int modifiers) {}
