// Plain stand-in for the host's ClientTooltipPositioner.
package net.minecraft.client.gui.screens.inventory.tooltip;

/** Where a tooltip goes; the stand-in records tooltips at the mouse. */
public interface ClientTooltipPositioner {}
