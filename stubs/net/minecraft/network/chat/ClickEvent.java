// Plain stand-in for the host's ClickEvent.
package net.minecraft.network.chat;

public sealed interface ClickEvent {
	/** Runs {@code command} as the player who clicked. */
	record RunCommand(String command) implements ClickEvent {}
}
