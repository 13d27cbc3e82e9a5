// Plain stand-in for the host's ChestMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ChestMenu extends AbstractContainerMenu {
	private final Container container;
	private final int rows;

	public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
		super(type, containerId);
		this.container = container;
		this.rows = rows;
	}

	public Container getContainer() { return container; }

	public int getRowCount() { return rows; }

	public boolean stillValid(Player player) { return true; }
}
