// Plain stand-in for the host's InputType.
package net.minecraft.client;

public enum InputType {
	MOUSE, KEYBOARD;

	public boolean isKeyboard() { return this == KEYBOARD; }
}
