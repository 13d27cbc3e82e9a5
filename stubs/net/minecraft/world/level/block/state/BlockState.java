// Plain stand-in for the host's BlockState.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

/** One block with one value for each of its properties; states are made once, so == compares them. */
public final class BlockState {
	/** Saved as {@code {Name: "ns:path", Properties: {name: value}}}; unknown properties are ignored. */
	public static final Codec<BlockState> CODEC = RecordCodecBuilder.<Saved>create(i -> i.group(
		Codec.STRING.fieldOf("Name").forGetter(Saved::name),
		Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(Saved::properties)
	).apply(i, Saved::new)).flatXmap(Saved::state,
		state -> DataResult.success(new Saved(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.block)), state.propertyNames())));

	private record Saved(String name, Map<String, String> properties) {
		DataResult<BlockState> state() {
			Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(name));
			if (block.isEmpty()) return DataResult.error(() -> "Unknown block " + name);
			BlockState state = block.get().defaultBlockState();
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				Property<?> property = block.get().getStateDefinition().getProperty(entry.getKey());
				if (property != null) state = with(state, property, entry.getValue());
			}
			return DataResult.success(state);
		}

		private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
			return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
		}
	}

	private final Block block;
	private final Map<Property<?>, Comparable<?>> values;
	private final StateDefinition<Block, BlockState> definition;

	public BlockState(Block block, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
		this.block = block;
		this.values = values;
		this.definition = definition;
	}

	public Block getBlock() { return block; }

	public boolean is(Block other) { return block == other; }

	/**
	 * True only for the air block; cave_air and void_air, registered as plain blocks, give false,
	 * unlike the game, where all three are air.
	 */
	public boolean isAir() { return block == Blocks.AIR; }

	public boolean canBeReplaced() { return block.properties().replaceable; }

	public boolean hasBlockEntity() { return block instanceof EntityBlock; }

	public float getDestroySpeed(Level level, BlockPos pos) { return block.properties().destroyTime; }

	public SoundType getSoundType() { return block.properties().soundType; }

	public Collection<Property<?>> getProperties() { return definition.getProperties(); }

	@SuppressWarnings("unchecked")
	public <T extends Comparable<T>> T getValue(Property<T> property) {
		T value = (T) values.get(property);
		if (value == null) throw new IllegalArgumentException("No property " + property + " on " + this);
		return value;
	}

	public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
		getValue(property);
		Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
		changed.put(property, value);
		return definition.state(Map.copyOf(changed));
	}

	public BlockState rotate(Rotation rotation) { return block.rotate(this, rotation); }

	/** A right-click on this block: first with the held item, then (on TRY_WITH_EMPTY_HAND) without. */
	public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
		return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
	}

	public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
		return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
	}

	private Map<String, String> propertyNames() {
		Map<String, String> names = new LinkedHashMap<>();
		values.forEach((property, value) -> names.put(property.getName(), name(property, value)));
		return names;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
		return property.getName((T) value);
	}

	public String toString() {
		return BuiltInRegistries.BLOCK.getKey(block) + (values.isEmpty() ? "" : propertyNames().toString());
	}
}
