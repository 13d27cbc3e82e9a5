// Plain stand-in for the host's ItemStack.
package net.minecraft.world.item;

import com.mojang.serialization.*;

import java.util.*;

import net.minecraft.core.component.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

import org.jspecify.annotations.Nullable;

/** A count of one item with the components set on it. */
public final class ItemStack implements DataComponentGetter {
	public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

	private static final Codec<Item> ITEM = Codec.STRING.comapFlatMap(
		text -> BuiltInRegistries.ITEM.getOptional(Identifier.parse(text)).map(DataResult::success)
			.orElseGet(() -> DataResult.error(() -> "Unknown item " + text)),
		item -> String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
	/**
	 * Only these two components are saved and read back; the game's codec keeps the stack's whole
	 * component patch.
	 */
	private static final List<DataComponentType<?>> SAVED = List.of(DataComponents.CUSTOM_DATA, DataComponents.CUSTOM_NAME);
	/** {@code id}, {@code count} and the saved {@code components} by name. */
	public static final MapCodec<ItemStack> MAP_CODEC = new MapCodec<>() {
		public <T> DataResult<ItemStack> decode(DynamicOps<T> ops, Map<String, T> input) {
			T id = input.get("id");
			if (id == null) return DataResult.error(() -> "No item id");
			// No range check on count here, so zero or negative counts load; the game's codec
			// allows only 1 through 99.
			return ITEM.parse(ops, id).flatMap(item -> Codec.INT.optionalFieldOf("count", 1).decode(ops, input).map(count -> {
				ItemStack stack = new ItemStack(item, count);
				T saved = input.get("components");
				Map<String, T> values = saved == null ? Map.of() : ops.getMap(saved).result().orElse(Map.of());
				for (DataComponentType<?> type : SAVED)
					if (values.get(type.name()) != null) read(stack, type, ops, values.get(type.name()));
				return stack;
			}));
		}

		public <T> DataResult<Map<String, T>> encode(ItemStack stack, DynamicOps<T> ops, Map<String, T> into) {
			if (stack.isEmpty()) return DataResult.error(() -> "Empty stack");
			into.put("id", ops.createString(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.item))));
			into.put("count", ops.createNumeric(stack.count));
			Map<String, T> saved = new LinkedHashMap<>();
			for (DataComponentType<?> type : SAVED)
				if (stack.has(type)) saved.put(type.name(), write(stack, type, ops));
			if (!saved.isEmpty()) into.put("components", ops.createMap(saved));
			return DataResult.success(into);
		}
	};
	public static final Codec<ItemStack> CODEC = MAP_CODEC.codec();
	/** Like {@link #CODEC}, but an empty stack is written as an empty map and read back. */
	public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
			return stack.isEmpty() ? DataResult.success(ops.createMap(Map.of())) : CODEC.encodeStart(ops, stack);
		}

		public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
			return ops.getMap(input).result().filter(Map::isEmpty).isPresent() ? DataResult.success(EMPTY) : CODEC.parse(ops, input);
		}
	};

	private final @Nullable Item item;
	private int count;
	private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

	public ItemStack(ItemLike item) { this(item, 1); }

	public ItemStack(@Nullable ItemLike item, int count) {
		this.item = item == null ? null : item.asItem();
		this.count = count;
	}

	public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
		return a.getItem() == b.getItem() && a.components.equals(b.components);
	}

	public boolean isEmpty() { return item == null || count <= 0; }

	/** The item, or null for an empty stack. */
	public Item getItem() { return isEmpty() ? null : item; }

	/**
	 * An empty stack's item is null here, so is(null) is true for it, where the game's empty stack
	 * holds air.
	 */
	public boolean is(Item other) { return getItem() == other; }

	/** The item's use on a block; when it takes, the player's item-used statistic counts it. */
	public InteractionResult useOn(UseOnContext context) {
		Item used = getItem();
		InteractionResult result = used.useOn(context);
		if (result.consumesAction() && context.getPlayer() instanceof ServerPlayer player) player.awardStat(Stats.ITEM_USED.get(used), 1);
		return result;
	}

	public int getCount() { return isEmpty() ? 0 : count; }

	public void setCount(int count) { this.count = count; }

	public void grow(int by) { count += by; }

	public void shrink(int by) { count -= by; }

	public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }

	public ItemStack copy() { return copyWithCount(count); }

	public ItemStack copyWithCount(int count) {
		if (isEmpty()) return EMPTY;
		ItemStack copy = new ItemStack(item, count);
		copy.components.putAll(components);
		return copy;
	}

	/** Takes up to {@code amount} off this stack as a new stack. */
	public ItemStack split(int amount) {
		int taken = Math.min(amount, getCount());
		ItemStack part = copyWithCount(taken);
		shrink(taken);
		return part;
	}

	/**
	 * Only components set on this stack answer; the game's stack falls back to the item's default
	 * components.
	 */
	@SuppressWarnings("unchecked")
	public <T> @Nullable T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

	public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
		T value = get(type);
		return value != null ? value : fallback;
	}

	public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

	public <T> void set(DataComponentType<T> type, @Nullable T value) {
		if (value == null) components.remove(type);
		else components.put(type, value);
	}

	public void remove(DataComponentType<?> type) { components.remove(type); }

	/** The components set on this stack beyond the item's own. */
	public Map<DataComponentType<?>, Object> getComponentsPatch() { return Collections.unmodifiableMap(components); }

	public Component getHoverName() {
		Component name = get(DataComponents.CUSTOM_NAME);
		return name != null ? name : isEmpty() ? Component.empty() : item.getName(this);
	}

	/**
	 * A component that fails to parse is skipped silently, and one that fails to encode is written
	 * as an empty map, where the game's codecs report an error.
	 */
	private static <V, T> void read(ItemStack stack, DataComponentType<V> type, DynamicOps<T> ops, T value) {
		type.codec().parse(ops, value).result().ifPresent(v -> stack.set(type, v));
	}

	private static <V, T> T write(ItemStack stack, DataComponentType<V> type, DynamicOps<T> ops) {
		return type.codec().encodeStart(ops, stack.get(type)).result().orElseGet(() -> ops.createMap(Map.of()));
	}

	public boolean equals(Object o) { return this == o; }

	public int hashCode() { return Objects.hashCode(item) * 31 + count; }

	public String toString() { return getCount() + " " + (isEmpty() ? "air" : BuiltInRegistries.ITEM.getKey(item)); }
}
