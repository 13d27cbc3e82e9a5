// Plain stand-in for the host's AbstractContainerMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** An open inventory screen's server half. */
public abstract class AbstractContainerMenu {
	public final int containerId;
	private final @Nullable MenuType<?> type;

	protected AbstractContainerMenu(@Nullable MenuType<?> type, int containerId) {
		this.type = type;
		this.containerId = containerId;
	}

	public @Nullable MenuType<?> getType() { return type; }

	public abstract boolean stillValid(Player player);

	/** Sends the whole menu to the client again; in-process the client already sees it. */
	public void sendAllDataToRemote() {}

	/** The menu closed for {@code player}. */
	public void removed(Player player) {}

	/** Gives {@code container}'s items to {@code player}, emptying it. */
	protected void clearContainer(Player player, Container container) {
		for (int i = 0; i < container.getContainerSize(); i++) {
			ItemStack stack = container.getItem(i);
			container.setItem(i, ItemStack.EMPTY);
			if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack);
		}
	}
}
