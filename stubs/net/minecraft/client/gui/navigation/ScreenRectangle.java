// Plain stand-in for the host's ScreenRectangle.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {}
