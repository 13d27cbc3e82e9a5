// Plain stand-in for the host's MenuTooltipPositioner.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/** Beside a hovered widget. */
public record MenuTooltipPositioner(ScreenRectangle widget) implements ClientTooltipPositioner {}
