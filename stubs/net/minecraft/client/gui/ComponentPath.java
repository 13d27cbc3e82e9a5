// Plain stand-in for the host's ComponentPath.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.GuiEventListener;

/** The listener that focus moves to. */
public record ComponentPath(GuiEventListener component) {
	public static ComponentPath leaf(GuiEventListener component) { return new ComponentPath(component); }
}
