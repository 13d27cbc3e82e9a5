// Plain stand-in for the host's Player.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.*;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Reach is measured from 0.85 of the box height here; the game's player uses its pose's eye height
 * (1.62 when standing).
 */
public abstract class Player extends LivingEntity {
	private final Inventory inventory = new Inventory(this);
	private final Abilities abilities = new Abilities();
	private boolean sneaking;
	private int menuIds;
	/** The player's own inventory, the menu open whenever no other is. */
	private final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu(null, 0) {
		@Override
		public boolean stillValid(Player player) { return true; }
	};
	public AbstractContainerMenu containerMenu = inventoryMenu;

	protected Player(EntityType<?> type, Level level) { super(type, level); }

	public Inventory getInventory() { return inventory; }

	public Abilities getAbilities() { return abilities; }

	public ItemStack getItemInHand(InteractionHand hand) {
		return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.OFF_HAND);
	}

	public void setShiftKeyDown(boolean sneaking) { this.sneaking = sneaking; }

	/** Sneaking turns a use into the secondary use. */
	public boolean isSecondaryUseActive() { return sneaking; }

	/**
	 * Ids count up without bound here; the game's server player wraps its menu counter so ids stay
	 * between 1 and 100.
	 */
	public OptionalInt openMenu(@Nullable MenuProvider provider) {
		closeContainer();
		if (provider == null) return OptionalInt.empty();
		containerMenu = provider.createMenu(++menuIds, inventory, this);
		return OptionalInt.of(containerMenu.containerId);
	}

	public void closeContainer() {
		if (containerMenu != inventoryMenu) containerMenu.removed(this);
		containerMenu = inventoryMenu;
	}

	/**
	 * Both reaches are fixed here; the game reads them from the player's interaction-range
	 * attributes, whose defaults are these values.
	 */
	public double entityInteractionRange() { return 3.0; }

	public double blockInteractionRange() { return 4.5; }

	private Vec3 eyes() { return new Vec3(getX(), getY() + getBbHeight() * 0.85, getZ()); }

	/** Whether the eyes are within reach (plus {@code buffer}) of the entity's box. */
	public boolean isWithinEntityInteractionRange(Entity entity, double buffer) {
		return distance(eyes(), entity.getBoundingBox()) < entityInteractionRange() + buffer;
	}

	public boolean isWithinBlockInteractionRange(BlockPos pos, double buffer) {
		return distance(eyes(), new AABB(pos)) < blockInteractionRange() + buffer;
	}

	private static double distance(Vec3 p, AABB box) {
		double dx = Math.max(0, Math.max(box.minX() - p.x(), p.x() - box.maxX()));
		double dy = Math.max(0, Math.max(box.minY() - p.y(), p.y() - box.maxY()));
		double dz = Math.max(0, Math.max(box.minZ() - p.z(), p.z() - box.maxZ()));
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
