// Plain stand-in for the loader's event bus.
package net.neoforged.bus;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.classfile.*;
import java.lang.classfile.instruction.InvokeDynamicInstruction;
import java.lang.constant.MethodTypeDesc;
import java.lang.invoke.MethodHandles;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

/**
 * A bus. A listener added without its type, a lambda or method reference written in the call, has
 * the parameter type that the caller's class file gives the lambda made just before the call.
 */
public final class EventBus implements IEventBus {
	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();

	public <T extends Event> void addListener(Consumer<T> listener) {
		// A listener held in a variable gets the type of an earlier lambda in the caller, or
		// fails, unlike the loader's bus, which reads the type from the listener itself.
		listeners.add(new Listener(WALKER.walk(frames -> eventType(frames.skip(1).findFirst().orElseThrow())), listener));
	}

	public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
		listeners.add(new Listener(type, listener));
	}

	public <T extends Event> T post(T event) {
		for (Listener listener : listeners) if (listener.type.isInstance(event)) dispatch(listener.consumer, event);
		return event;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void dispatch(Consumer consumer, Event event) { consumer.accept(event); }

	/** The parameter type of the last lambda the caller made before its call at the frame's bytecode index. */
	private static Class<?> eventType(StackWalker.StackFrame caller) {
		Class<?> owner = caller.getDeclaringClass();
		try (InputStream in = owner.getResourceAsStream("/" + owner.getName().replace('.', '/') + ".class")) {
			MethodModel method = ClassFile.of().parse(in.readAllBytes()).methods().stream()
				.filter(m -> m.methodName().equalsString(caller.getMethodName()) && m.methodType().equalsString(caller.getDescriptor()))
				.findFirst().orElseThrow();
			MethodTypeDesc type = null;
			int at = 0;
			for (CodeElement element : method.code().orElseThrow()) {
				if (!(element instanceof Instruction instruction) || at >= caller.getByteCodeIndex()) continue;
				if (instruction instanceof InvokeDynamicInstruction indy && indy.bootstrapArgs().size() == 3)
					type = (MethodTypeDesc) indy.bootstrapArgs().get(2);
				at += instruction.sizeInBytes();
			}
			return (Class<?>) Objects.requireNonNull(type, "No lambda before the call").parameterType(0).resolveConstantDesc(MethodHandles.lookup());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private record Listener(Class<?> type, Consumer<?> consumer) {}
}
