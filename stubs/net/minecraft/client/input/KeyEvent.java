// Plain stand-in for the host's KeyEvent.
package net.minecraft.client.input;

/** A key press in GLFW codes. */
public record KeyEvent(int key, int scancode, int modifiers) {}
