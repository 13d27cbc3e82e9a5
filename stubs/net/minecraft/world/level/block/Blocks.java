// Plain stand-in for the host's Blocks: the few game blocks the project names, each with its item, registered under their ids.
package net.minecraft.world.level.block;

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
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
	public static final Block AIR = register("air", new Block(Properties.of().replaceable()));
	public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5f, 6f)));
	public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(2f, 6f)));
	public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3f, 0.3f)));
	public static final Block IRON_BARS = register("iron_bars", new Block(Properties.of().strength(5f, 6f)));
	public static final Block FARMLAND = register("farmland", new Block(Properties.of().strength(0.6f, 0.6f)));
	public static final Block BARREL = register("barrel", new Barrel(Properties.of().strength(2.5f, 2.5f)));

	private Blocks() {}

	/** Loads this class, and with it the blocks' registration. */
	public static void bootstrap() {}

	/** Registers the block, and its item unless it is air. */
	private static Block register(String path, Block block) {
		Identifier id = Identifier.withDefaultNamespace(path);
		if (!path.equals("air")) Registry.register(BuiltInRegistries.ITEM, id,
			new BlockItem(block, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)).useBlockDescriptionPrefix()));
		return Registry.register(BuiltInRegistries.BLOCK, id, block);
	}

	private static final class Barrel extends Block implements EntityBlock {
		Barrel(Properties properties) { super(properties); }

		public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BarrelBlockEntity(pos, state); }
	}
}
