// Plain stand-in for the host's BelowOrAboveWidgetTooltipPositioner.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/** Below a focused widget, or above it when there is no room below. */
public record BelowOrAboveWidgetTooltipPositioner(ScreenRectangle widget) implements ClientTooltipPositioner {}
