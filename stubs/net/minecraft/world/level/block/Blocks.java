// Plain stand-in for the host's Blocks: the game blocks (most with their items) and items the project and its pack name.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public final class Blocks {
	public static final Block AIR = register("air", new Block(Properties.of().replaceable()));
	public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5f, 6f)));
	public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5f, 0.5f)));
	public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(2f, 6f)));
	public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3f, 0.3f)));
	public static final Block IRON_BARS = register("iron_bars", new Block(Properties.of().strength(5f, 6f)));
	public static final Block FARMLAND = register("farmland", new Block(Properties.of().strength(0.6f, 0.6f)));
	public static final Block BARREL = register("barrel", new Barrel(Properties.of().strength(2.5f, 2.5f)));

	static {
		// All eleven get stone's strength of 1.5 and 6; in the game these differ, sand breaking at
		// 0.5, for example.
		for (String path : List.of("grass_block", "sand", "gravel", "deepslate", "cobbled_deepslate", "coal_ore", "iron_ore",
			"stone_bricks", "polished_andesite", "oak_planks", "glass_pane")) register(path, new Block(Properties.of().strength(1.5f, 6f)));
		for (String path : List.of("bedrock", "barrier")) register(path, new Block(Properties.of().strength(-1f, 3600000f)));
		for (String path : List.of("short_grass", "tall_grass", "fern")) register(path, new Block(Properties.of().replaceable()));
		for (String path : List.of("chest", "trapped_chest")) register(path, new Chest(Properties.of().strength(2.5f, 2.5f)));
		register("torch", new Block(Properties.of()));
		// Blocks without an item; the wheat crop's item is its seeds.
		for (String path : List.of("cave_air", "void_air", "water", "lava"))
			Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(path), new Block(Properties.of().replaceable()));
		Block wheat = Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace("wheat"), new CropBlock(Properties.of()));
		item("wheat_seeds", new BlockItem(wheat, properties("wheat_seeds")));
		for (String path : List.of("wheat", "paper", "iron_pickaxe", "iron_ingot", "gold_ingot", "diamond", "redstone", "book")) item(path, new Item(properties(path)));
	}

	private Blocks() {}

	/** Loads this class, and with it the blocks' registration. */
	public static void bootstrap() {}

	/** Registers the block, and its item unless it is air. */
	private static Block register(String path, Block block) {
		if (!path.equals("air")) item(path, new BlockItem(block, properties(path).useBlockDescriptionPrefix()));
		return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(path), block);
	}

	private static void item(String path, Item item) { Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(path), item); }

	private static Item.Properties properties(String path) {
		return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path)));
	}

	/**
	 * Defines no properties, where the game's barrel has facing and open, so it has a single state
	 * here.
	 */
	private static final class Barrel extends Block implements EntityBlock {
		Barrel(Properties properties) { super(properties); }

		public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BarrelBlockEntity(pos, state); }
	}

	/**
	 * Only FACING is added; the game's chest also has type and waterlogged, and its trapped chest
	 * makes a trapped chest entity rather than this one.
	 */
	private static final class Chest extends HorizontalDirectionalBlock implements EntityBlock {
		Chest(Properties properties) { super(properties); }

		protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

		public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }
	}
}
