// Plain stand-in for the host's MouseButtonEvent.
package net.minecraft.client.input;

/** A mouse button at a point in GUI units; button and modifiers are GLFW codes. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {}
