// Plain stand-in for the loader's IEventBus.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
	/** Listens to the events of the listener's parameter type. */
	<T extends Event> void addListener(Consumer<T> listener);

	<T extends Event> void addListener(Class<T> type, Consumer<T> listener);

	/** Hands {@code event} to every listener of its type, in the order they were added. */
	<T extends Event> T post(T event);
}
