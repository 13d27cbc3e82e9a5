// Plain stand-in for the host's Item.
package net.minecraft.world.item;

import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class Item implements ItemLike {
	private final @Nullable ResourceKey<Item> key;
	private final int maxStackSize;
	private final @Nullable String descriptionId;

	/**
	 * An item built without an id is accepted here and named through its registry key or
	 * item.unregistered; the game's constructor throws when no id was set.
	 */
	public Item(Properties properties) {
		key = properties.key;
		maxStackSize = properties.maxStackSize;
		descriptionId = properties.descriptionId;
	}

	public Item asItem() { return this; }

	public int getDefaultMaxStackSize() { return maxStackSize; }

	public ItemStack getDefaultInstance() { return new ItemStack(this); }

	/** {@code item.<namespace>.<path>}, or the block's key when built with the block's prefix. */
	public String getDescriptionId() {
		if (descriptionId != null) return descriptionId;
		Identifier id = key != null ? key.identifier() : BuiltInRegistries.ITEM.getKey(this);
		return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
	}

	public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

	public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }

	public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
								Consumer<Component> lines, TooltipFlag flag) {}

	/** Where tooltips are built; the stand-in carries nothing. */
	public interface TooltipContext {
		TooltipContext EMPTY = new TooltipContext() {};
	}

	public static class Properties {
		private @Nullable ResourceKey<Item> key;
		private int maxStackSize = 64;
		private @Nullable String descriptionId;
		private boolean blockPrefix;
		@Nullable EntityType<?> spawnEgg;

		public Properties setId(ResourceKey<Item> key) {
			this.key = key;
			if (blockPrefix) useBlockDescriptionPrefix();
			return this;
		}

		public Properties stacksTo(int size) {
			maxStackSize = size;
			return this;
		}

		/**
		 * The rarity is dropped, unlike the game, where it becomes a component of the item.
		 */
		public Properties rarity(Rarity rarity) { return this; }

		/** Names the item by {@code block.<namespace>.<path>}. */
		public Properties useBlockDescriptionPrefix() {
			blockPrefix = true;
			if (key != null) descriptionId = "block." + key.identifier().getNamespace() + "." + key.identifier().getPath();
			return this;
		}

		public Properties spawnEgg(EntityType<?> type) {
			spawnEgg = type;
			return this;
		}
	}
}
