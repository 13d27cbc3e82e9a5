package telretra.compat.stack;

import com.mojang.serialization.Codec;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import telretra.compat.codec.Codecs;
import telretra.compat.data.Data;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/**
 * Reading and writing what hangs off an item. Stored data lives in the stack's {@link CustomData}
 * component; names go through {@link DataComponents#CUSTOM_NAME}.
 */
public final class StackData {

    private StackData() {
    }

    /**
     * The codec for a stack that may be empty. Forwarded rather than rebuilt so that if
     * vanilla's own meaning of "empty" ever changes, this follows it instead of freezing here.
     */
    public static Codec<ItemStack> optionalCodec() {
        return ItemStack.OPTIONAL_CODEC;
    }

    /** Reads the stack's custom-data tag as a {@link DataIn}. */
    public static DataIn in(ItemStack stack) {
        // Decodes with an empty registry access, so registry-backed values cannot resolve through
        // this path.
        return Data.fromTag(RegistryAccess.EMPTY, tag(stack));
    }

    /** Replaces the stack's custom data with the tag written by {@code body}. */
    public static void edit(ItemStack stack, Consumer<DataOut> body) {
        // The whole component is replaced, so keys not written by body are dropped.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(Data.toTag(body)));
    }

    /** Decodes the stack's custom-data tag with {@code codec}; empty if it fails to parse. */
    public static <T> Optional<T> read(ItemStack stack, Codec<T> codec) {
        // A parse failure is swallowed into an empty Optional with no error reported.
        return codec.parse(NbtOps.INSTANCE, tag(stack)).result();
    }

    /**
     * Encodes {@code value} and stores the result as the stack's custom data, replacing what was
     * there. Throws if the codec refuses the value.
     */
    public static <T> void write(ItemStack stack, Codec<T> codec, T value) {
        // The encoded result is cast to a CompoundTag, since custom data is one;
        // Codecs.orThrow throws when the codec refuses the value.
        CompoundTag tag = (CompoundTag) Codecs.orThrow(codec.encodeStart(NbtOps.INSTANCE, value));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Same item kind and matching components, the exact contract of vanilla's own merge check. */
    public static boolean same(ItemStack a, ItemStack b) {
        return ItemStack.isSameItemSameComponents(a, b);
    }

    /** Same kind and no component overrides at all. */
    public static boolean plain(ItemStack stack, Item item) {
        // Any component patch at all, including a name or custom data, makes this false.
        return stack.is(item) && stack.getComponentsPatch().isEmpty();
    }

    /** A copy of the custom-data tag for {@code stack}. Empty when none has been written yet. */
    public static CompoundTag tag(ItemStack stack) {
        // Returns a copy, so changes to the result never reach the stack; use setTag or edit to
        // store them.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /** Overwrite the stack's custom data wholesale with a copy of {@code tag}. */
    public static void setTag(ItemStack stack, CompoundTag tag) {
        // Copying the tag means later edits by the caller do not leak into the stored component.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag.copy()));
    }

    /** Whether {@code stack} carries any custom data at all. */
    public static boolean has(ItemStack stack) {
        return stack.has(DataComponents.CUSTOM_DATA);
    }

    /**
     * Attaches a custom name to {@code stack}, distinct from the item type's translation key.
     * Wrapped so handler code doesn't reach for {@link DataComponents#CUSTOM_NAME} directly
     * and so all "name this item" call sites share one chokepoint.
     */
    public static void rename(ItemStack stack, Component name) {
        stack.set(DataComponents.CUSTOM_NAME, name);
    }

    /** Whether {@code stack} carries a custom name. Thin wrapper for the same reason as {@link #rename}. */
    public static boolean isNamed(ItemStack stack) {
        return stack.has(DataComponents.CUSTOM_NAME);
    }
}
