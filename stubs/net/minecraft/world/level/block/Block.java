// Plain stand-in for the host's Block.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.*;

import org.jspecify.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
	public static final int UPDATE_NEIGHBORS = 1;
	public static final int UPDATE_CLIENTS = 2;
	public static final int UPDATE_KNOWN_SHAPE = 16;
	public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

	protected final StateDefinition<Block, BlockState> stateDefinition;
	private BlockState defaultState;

	public Block(Properties properties) {
		super(properties);
		StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
		createBlockStateDefinition(builder);
		stateDefinition = builder.create(BlockState::new);
		defaultState = stateDefinition.any();
	}

	/** A codec that makes a fresh block of the same kind. */
	protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
		// Reads nothing and builds the block from default properties; the game's simple codec
		// reads the properties.
		return MapCodec.unit(() -> factory.apply(Properties.of()));
	}

	protected MapCodec<? extends Block> codec() { return simpleCodec(Block::new); }

	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

	protected final void registerDefaultState(BlockState state) { defaultState = state; }

	public final BlockState defaultBlockState() { return defaultState; }

	public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}

	/** A number for each state of each registered block. */
	public static int getId(BlockState state) {
		Block block = state.getBlock();
		// Block 3 with state index 2 gives 3 << 8 | 2 = 770; the game numbers states from one
		// shared id map instead.
		return BuiltInRegistries.BLOCK.getId(block) << 8 | block.stateDefinition.getPossibleStates().indexOf(state);
	}

	/**
	 * A block with no item gives null here; the game gives air.
	 */
	public Item asItem() { return BlockItem.BY_BLOCK.get(this); }

	public String getDescriptionId() {
		Identifier id = BuiltInRegistries.BLOCK.getKey(this);
		return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath();
	}

	public Component getName() { return Component.translatable(getDescriptionId()); }
}
