// Plain stand-in for the host's ScreenDirection.
package net.minecraft.client.gui.navigation;

public enum ScreenDirection { UP, DOWN, LEFT, RIGHT }
