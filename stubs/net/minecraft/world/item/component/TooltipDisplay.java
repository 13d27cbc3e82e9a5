// Plain stand-in for the host's TooltipDisplay.
package net.minecraft.world.item.component;

/**
 * Only hideTooltip is kept here; the game's record also lists hidden components.
 */
public record TooltipDisplay(boolean hideTooltip) {
	public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
