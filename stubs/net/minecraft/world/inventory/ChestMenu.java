// Plain stand-in for the host's ChestMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ChestMenu extends AbstractContainerMenu {
	/**
	 * Container and rows are ignored here; the game's menu adds their slots.
	 */
	public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
		super(type, containerId);
	}

	public boolean stillValid(Player player) { return true; }
}
