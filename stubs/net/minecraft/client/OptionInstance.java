// Plain stand-in for the host's OptionInstance.
package net.minecraft.client;

/** One option's value. */
public class OptionInstance<T> {
	private T value;

	public OptionInstance(T value) { this.value = value; }

	public T get() { return value; }
}
