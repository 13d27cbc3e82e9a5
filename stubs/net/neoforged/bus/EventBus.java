// Plain stand-in for the loader's event bus.
package net.neoforged.bus;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

import org.jspecify.annotations.Nullable;

/**
 * A bus. A listener added without its type is told apart by trying it: a lambda of another event
 * type fails its parameter cast before its body runs, and that failure is seen as thrown here.
 */
public final class EventBus implements IEventBus {
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();

	public <T extends Event> void addListener(Consumer<T> listener) { listeners.add(new Listener(null, listener)); }

	public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
		listeners.add(new Listener(type, listener));
	}

	public <T extends Event> T post(T event) {
		for (Listener listener : listeners) {
			if (listener.type != null) {
				if (listener.type.isInstance(event)) dispatch(listener.consumer, event);
			} else if (!listener.refused.contains(event.getClass())) {
				try {
					dispatch(listener.consumer, event);
				} catch (ClassCastException e) {
					StackTraceElement[] trace = e.getStackTrace();
					if (trace.length == 0 || !trace[0].getClassName().equals(EventBus.class.getName())
							|| !trace[0].getMethodName().equals("dispatch")) throw e;
					listener.refused.add(event.getClass());
				}
			}
		}
		return event;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void dispatch(Consumer consumer, Event event) { consumer.accept(event); }

	private record Listener(@Nullable Class<?> type, Consumer<?> consumer, Set<Class<?>> refused) {
		Listener(@Nullable Class<?> type, Consumer<?> consumer) { this(type, consumer, new HashSet<>()); }
	}
}
