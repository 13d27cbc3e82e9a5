// Plain stand-in for the host's SimpleMenuProvider.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public record SimpleMenuProvider(MenuConstructor menu, Component title) implements MenuProvider {
	public Component getDisplayName() { return title; }

	public net.minecraft.world.inventory.AbstractContainerMenu createMenu(
			int id, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player) {
		return menu.createMenu(id, inventory, player);
	}
}
